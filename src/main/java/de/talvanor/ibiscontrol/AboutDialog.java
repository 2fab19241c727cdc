/*
 * Shows the about dialog. The legal text goes into one text view as plain text. The info text is
 * read as HTML with the placeholder VERSIONR replaced by MainActivity.appVersionName, then
 * linkified. readRawResource is static but reads through the static context stored by the
 * constructor, so it works only after a dialog has been built.
 */
package de.talvanor.ibiscontrol;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends Dialog {

    /**
     * Shared by all instances; each construction overwrites it with the latest context.
     */
    private static Context appContext;

    public AboutDialog(Context context){
        super(context);
        appContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        setContentView(R.layout.about);

        //Legal Text
        TextView legalText = (TextView) findViewById(R.id.legal_text);
        legalText.setText(AboutDialog.readRawResource(R.raw.legal));

        TextView infoText = (TextView) findViewById(R.id.info_text);
        // The placeholder is replaced before parsing, so the version text becomes part of the
        // HTML.
        infoText.setText(Html.fromHtml(AboutDialog.readRawResource(R.raw.about).replace("VERSIONR", MainActivity.appVersionName)));

        //Linkify for clickable links in the TextView
        infoText.setLinkTextColor((appContext.getResources().getColor(android.R.color.holo_blue_light)));
        Linkify.addLinks(infoText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

    }

    public static String readRawResource(int id) {
        InputStream inputStream = appContext.getResources().openRawResource(id);
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();
        try
        {
            while (( line = buf.readLine()) != null) text.append(line);
        } catch (IOException e)
        {
            // A read error yields null instead of partial text; the finally block still closes the
            // reader.
            return null;
        } finally
        {
            try
            {
                buf.close();
            } catch (IOException e)
            {
            }
        }
        return text.toString();
    }

}
