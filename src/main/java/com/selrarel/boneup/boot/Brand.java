/*
 * Holds branding values read once from the UTF-8 properties resource "brand" beside this class.
 * app.id names the user folder and temp files, and app.manifest names the remote manifest. A
 * missing or unreadable resource is logged and the built-in defaults apply.
 */
package com.selrarel.boneup.boot;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Properties;

final class Brand
{
    public static final String APP_ID;
    public static final String APP_MANIFEST;
    
    static
    {
        Properties props = new Properties();
        
        try (Reader in = new InputStreamReader(Brand.class.getResourceAsStream("brand"),
                Charset.forName("utf-8")))
        {
            props.load(in);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        APP_ID = props.getProperty("app.id", "boneup");
        APP_MANIFEST = props.getProperty("app.manifest", "manifest.properties");
    }
    
    private Brand()
    {
    }
}
