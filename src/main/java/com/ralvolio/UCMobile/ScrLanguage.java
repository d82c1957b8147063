/*
 * Shows one button per language. A tap stores that language in the runtime and then moves on to
 * the start screen. Each button carries its language index as its tag, and a single shared click
 * listener reads that index back.
 */
package com.ralvolio.UCMobile;

import android.view.View;

class ScrLanguage extends UCScreen {
    public ScrLanguage(Rt rt) {
        super(rt);
    }

    @Override
    public String boundButton() {
        return null;
    }

    protected IView createView(ActivityMain activity) {
        return new Ui(activity);
    }

    class Ui extends ScrScrollView {
        /**
         * A single listener serves all buttons and tells them apart by the Integer index stored in
         * each tag.
         */
        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer lang = (Integer) v.getTag();

                ScrLanguage.this.rt.setLang(lang);
                // The start screen is pushed with uiStackInitPush only after the language has been
                // set.
                ScrLanguage.this.rt.uiStackInitPush(new ScrStart(ScrLanguage.this.rt));
            }
        };

        public Ui(ActivityMain activity) {
            super(activity, true);

            // Creates buttons for language indices 0 through 10, eleven in all.
            for (int i = 0; i<11; i++) {
                createButton(i);
            }
        }

        void createButton(int number) {
            ButtonExt bt = new ButtonExt(getContext());
            bt.setTag(new Integer(number));
            // The label is that language's own native name, taken from the resource strings by
            // index and padded with a space on each side.
            bt.setText(" " + UCMobileRC.str(UCMobileRCBase.IDS_LANGNAME_NATIVE, number) + " ");
            bt.setCompoundDrawablesWithIntrinsicBounds(Rt.image(activity, ScrLanguage.this.rt.langGetResId(number)), null, null, null);
            bt.setOnClickListener(onClick);
            layout.addView(bt);
        }
    }
}
