/*
 * Builds a title-less about screen that fills one text view with a sentence whose middle phrase
 * carries a link span; the close handler finishes the activity.
 */
package com.lansabex.android.livecurriculum;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class About extends Activity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		TextView txtLessonAndInfo = (TextView)findViewById(R.id.about_text2);
		
		txtLessonAndInfo.append("LIVE is a ");
		String txt = "Curriculum Publisher Co";
        SpannableString link = new SpannableString(txt);
        // The span runs from index 0 to the phrase length, so only that phrase is tappable and the
        // text appended before and after stays plain.
        link.setSpan(new URLSpan("http://m.curriculumpublisher.example/?sid=STORE_ID_PLACEHOLDER"), 0, txt.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        txtLessonAndInfo.append(link);
        // Without a link movement method the span is drawn but taps on it do nothing.
        txtLessonAndInfo.setMovementMethod(LinkMovementMethod.getInstance());
        txtLessonAndInfo.append(" resource.");
	}
	
	public void closeClicked(View v) {
		finish();
	}
	
}
