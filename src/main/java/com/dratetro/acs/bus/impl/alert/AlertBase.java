/*
 * Holds an alert's fields. On construction it truncates the title to 100 and the text to 4000
 * characters, and it stores the type as its name string.
 */
package com.dratetro.acs.bus.impl.alert;

public class AlertBase implements Alert
{
    public static final int MAX_TITLE_LEN = 100;
    public static final int MAX_TEXT_LEN = 4000;

    private final String title;
    private final String text;
    private final String type;

    public AlertBase( String title, String text, Type type )
    {
        this.title = enforceCharacterLimit( title, MAX_TITLE_LEN );
        this.text = enforceCharacterLimit( text, MAX_TEXT_LEN );
        this.type = type.getName();
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public String getType()
    {
        return type;
    }

    /**
     * Keeps the first len characters: a 150-character title becomes its first 100, and a shorter
     * string is kept whole.
     */
    private static String enforceCharacterLimit( String s, int len )
    {
        return s.substring( 0, Math.min( s.length(), len ) );
    }
}
