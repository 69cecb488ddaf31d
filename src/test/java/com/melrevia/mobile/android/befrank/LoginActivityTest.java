/*
 * Checks that each of LoginActivity's two description texts ends in its link text, that tapping
 * that text opens its link, and that the login button shows.
 */
package com.melrevia.mobile.android.befrank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

  @Test
  public void descriptionsEndInLinkTextsThatOpenTheirLinks() {
    // LoginActivity reads the configuration JSON from the "appConfiguration" extra;
    // Host.configuration fetches it from the server.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("appConfiguration", Host.configuration());
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

    // Each row holds the view id, description, link text and link URL.
    int[][] views = {{R.id.digid_description, R.string.digid_description, R.string.digid_description_link, R.string.digid_link},
      {R.id.eidas_description, R.string.eidas_description, R.string.eidas_description_link, R.string.eidas_link}};
    for (int[] view : views) {
      TextView text = activity.findViewById(view[0]);
      String link = activity.getString(view[2]);
      assertEquals(activity.getString(view[1]) + " " + link, text.getText().toString());

      Spanned spanned = (Spanned) text.getText();
      ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
      assertEquals(1, spans.length);
      // The one clickable span covers exactly the trailing link text: a description "abc" with
      // link "de" gives "abc de", length 6, so the span starts at 6 - 2 = 4.
      assertEquals(spanned.length() - link.length(), spanned.getSpanStart(spans[0]));
      spans[0].onClick(text);
      Intent opened = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals(activity.getString(view[3]), opened.getDataString());
    }
    assertTrue(activity.findViewById(R.id.button_login).isShown());
  }
}
