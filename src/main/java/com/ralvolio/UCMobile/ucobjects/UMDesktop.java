/*
 * Maps the three desktop modes to and from their integer codes 0, 1 and 2.
 */
package com.ralvolio.UCMobile.ucobjects;

public enum UMDesktop{
        DESKTOP_STANDARD (0),
        DESKTOP_ADVANCED (1),
        DESKTOP_UNIFIED (2);

        /**
         * getInt(fromInt(n)) returns n only for 0, 1 and 2.
         */
        private int _val;
        UMDesktop(int val){
                _val = val;
        }

        /**
         * Any value other than 0, 1 or 2 maps to DESKTOP_UNIFIED.
         */
        public static UMDesktop fromInt(int val){
                switch(val){
                case 0:
                        return DESKTOP_STANDARD;
                case 1:
                        return DESKTOP_ADVANCED;
                case 2:
                        return DESKTOP_UNIFIED;
                default:
                        return DESKTOP_UNIFIED;
                }
        }

        public int getInt(){
                return _val;
        }
}
