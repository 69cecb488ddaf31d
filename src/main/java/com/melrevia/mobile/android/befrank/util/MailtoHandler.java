/*
 * Turns a mailto link into an ACTION_SENDTO intent. Recipients, CC, BCC, subject and body extras
 * are filled in by plain string splitting on the link.
 */
package com.melrevia.mobile.android.befrank.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MailtoHandler {

    public static Intent handleMailToLink( String linkValue ) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this

        String mailtoValue = linkValue.split("[:?]", -1)[1];
        // Default email adress(es)
        if (!TextUtils.isEmpty( mailtoValue )) {
            String[] recipientsArray = mailtoValue.split(";");
            intent.putExtra(Intent.EXTRA_EMAIL, recipientsArray);
        }
    
        // CC email adress(es); the leading ? or & keeps "bcc=" from matching
        if (linkValue.matches( "(?s).*[?&]cc=.*" )) {
            mailtoValue = linkValue.split("[?&]cc=", -1)[1];
            if (!TextUtils.isEmpty( mailtoValue )) {
                mailtoValue = mailtoValue.split("&", -1)[0]; // Remove other options
                String[] recipientsArray = mailtoValue.split(";");
                intent.putExtra( Intent.EXTRA_CC, recipientsArray );
            }
        }
    
        // BCC email adress(es)
        if (linkValue.contains( "bcc=" )) {
            mailtoValue = linkValue.split( "bcc=", -1 )[1];
            if (!TextUtils.isEmpty( mailtoValue )) {
                mailtoValue = mailtoValue.split("&", -1)[0]; // Remove other options
                String[] recipientsArray = mailtoValue.split( ";" );
                intent.putExtra(Intent.EXTRA_BCC, recipientsArray);
            }
        }
    
        // Subject
        if (linkValue.contains( "subject=" )) {
            mailtoValue = linkValue.split( "subject=", -1 )[1];
            if (!TextUtils.isEmpty( mailtoValue )) {
                mailtoValue = mailtoValue.split( "&", -1 )[0]; // Remove other options
                try {
                    // Splitting on '&' comes before decoding, so an encoded %26 survives as a
                    // literal '&'. "Hi%20there" or "Hi+there" both become "Hi there". Recipient
                    // addresses are not decoded.
                    mailtoValue = URLDecoder.decode(mailtoValue, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                intent.putExtra(Intent.EXTRA_SUBJECT, mailtoValue);
            }
        }
    
        // Body
        if (linkValue.contains( "body=" )) {
            mailtoValue = linkValue.split("body=", -1)[1];
            if (!TextUtils.isEmpty( mailtoValue )) {
                mailtoValue = mailtoValue.split("&", -1)[0]; // Remove other options
                try {
                    // Decoded the same way as the subject, so line breaks encoded as %0A arrive as
                    // real newlines in the body text.
                    mailtoValue = URLDecoder.decode(mailtoValue, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                intent.putExtra(Intent.EXTRA_TEXT, mailtoValue);
            }
        }

        return intent;
    }
}
