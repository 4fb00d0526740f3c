/*
 * Holds a question id and its stored content, and getContent turns the stored text into readable
 * text on every call. When the application reports a new database, the text is returned as stored.
 * Otherwise it is Base64-decoded, decrypted with the shared BlowFish instance into a buffer of
 * equal length, and read as GBK.
 */
package com.zl.ksassist.activity.search;

import android.util.Base64;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.blowfish.BlowFish;

import java.io.UnsupportedEncodingException;

public class SearchEntity
{
    private int id;
    private String content;

    public int getId()
    {

        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getContent()
    {
        if (MainApplication.getInstance().isNewDb())
        {
            try
            {
                return new String(content.getBytes());
            }
            catch (Exception e)
            {
                return "";
            }
        }
        String deStr = content;
        byte[] dataStr = Base64.decode(deStr, Base64.DEFAULT);
        byte[] byteFina = new byte[dataStr.length];

        BlowFish.instance.decrypt(dataStr, dataStr.length, byteFina);

        try
        {
            return new String(byteFina, "GBK");
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }

        // Only reached when GBK is unsupported; the raw stored text is returned then.
        return deStr;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

}
