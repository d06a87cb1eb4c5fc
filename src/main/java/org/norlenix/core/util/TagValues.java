package org.norlenix.core.util;

import java.sql.Timestamp;
import java.util.Iterator;

/*
   The TagValues class is used for storage and manipulation of TAG and VALUE pairs.
   Each pair is prefixed with <VT> (0x0b) and the tag is separated from its value
   by <BS> (0x08).
 */

public class TagValues implements Iterable<String>
{
    private static final Character CH_SEP2 = '\b';
    private static final Character CH_TAG =  '\u000B';
    private static final Character EX_SEP2 = '\t';
    private static final Character EX_TAG =  '\f';
    private static final Character EX_SEP =  '\u000E';

    private String FTagsString;

    public TagValues(String strTagValueString)
    {
        FTagsString = (strTagValueString == null ? "" : strTagValueString );
    }

    public TagValues()
    {
        FTagsString = "";
    }
    public TagValues(TagValues clone)
    {
        FTagsString = clone.toString();
    }

    @Override
    public String toString()
    {
        return FTagsString;
    }

    public String export()
    {
        String result = FTagsString.replace(CH_SEP2, EX_SEP2);
        result = result.replace(StringParser.CH_SEP, EX_SEP);
        return result.replace(CH_TAG, EX_TAG);
    }

    public static String Export(String data)
    {
        String result = data.replace(CH_SEP2, EX_SEP2);
        result = result.replace(StringParser.CH_SEP, EX_SEP);
        return result.replace(CH_TAG, EX_TAG);
    }

    public static String Import(String strData)
    {
        String result = strData.replace(EX_SEP2, CH_SEP2);
        result = result.replace(EX_SEP, StringParser.CH_SEP);
        return result.replace(EX_TAG, CH_TAG);
    }

    public void append(String strData)
    {
        FTagsString += strData;
    }

    public void debug()
    {
        String sout = FTagsString.replaceAll(CH_SEP2.toString(),"=");
        sout = sout.replaceAll(CH_TAG.toString(),",");
        System.out.println(sout);
    }

    public void add(String strTag, String strValue)
    {
        if (tagExists(strTag))
        {
            set(strTag, strValue);
        }
        else
        {
            FTagsString += CH_TAG.toString() + strTag + CH_SEP2.toString() + strValue;
        }

    }

    public void add(String strTag, Integer intValue)
    {
        add(strTag, intValue.toString());
    }

    public void add(String strTag, Long longValue)
    {
        add(strTag, longValue.toString());
    }
    
    protected void add( Object strTag,  Object Value)
    {
        add(strTag.toString(), Value.toString());
    }

    
    public void add(String strTag, Boolean bValue)
    {
        add(strTag, (bValue ? "1" : "0"));
    }
    public void add(String strTag, Float fValue)
    {
        add(strTag, fValue.toString());
    }
    public void add(String strTag, Double fValue)
    {
        add(strTag, fValue.toString());
    }

    public void add(String strTag, java.sql.Timestamp tValue)
    {
        add(strTag, Utils.encodeTimestamp(tValue));
    }

    public void add(TagValues tags)
    {
        if (tags == null) return;
        
        for (int i=0; i<tags.count(); i++)
        {
            String[] atag = tags.tag(i);
            add(atag[0], atag[1]);
            
        }
    }
    
    public Boolean tagExists(String strTag)
    {
        return FTagsString.contains(CH_TAG.toString() + strTag + CH_SEP2.toString());
    }

    public Boolean isValid()
    {
        return (FTagsString.length() > 0 && FTagsString.charAt(0) == CH_TAG);
    }
    public Boolean isEmpty()
    {
        return FTagsString.isEmpty();
    }
    public void clear()
    {
        FTagsString = "";
    }
    public Integer count()
    {
        int result = 0;
        for (int i=0; i < FTagsString.length(); i++)
        {
            if (FTagsString.charAt(i) == CH_TAG) result ++;
        }
        return result;
    }

    public String[] tag(Integer Index)
    {
        String[] result = new String[2];
        result[0] = "";
        if (FTagsString.length() > 0)
        {
            for (int i=0; i < FTagsString.length(); i++)
            {
                if (FTagsString.charAt(i) == CH_TAG)
                {
                    Index --;
                    if (Index == -1)
                    {
                        StringParser sp = new StringParser(FTagsString.substring(i + 1));
                        result[0] = sp.GetToken(CH_SEP2);
                        result[1] = sp.GetToken(CH_TAG);
                        return result;
                    }
                }
            }
        }
        return result;
    }
    
    public String getStr(String strTag, String strDef)
    {
        int intPos = FTagsString.indexOf(CH_TAG.toString() + strTag + CH_SEP2.toString());
        if (intPos > -1)
        {
            String strTemp = FTagsString.substring(intPos + strTag.length() +2);
            intPos = strTemp.indexOf(CH_TAG);

            if (intPos == 0) return "";    // done
            else if (intPos > 0)
            {
                return strTemp.substring(0, intPos); // more after this tag
            }
            else
                return strTemp;

        }
        else
        {
            return strDef;
        }
    }
    public String getStr(String strTag)
    {
        return getStr(strTag, "");
    }
    
    public String get(String strTag)
    {
        return getStr(strTag, "");
    }

    public int getInt(String strTag, Integer intDef)
    {
        int intPos = FTagsString.indexOf(CH_TAG.toString() + strTag + CH_SEP2.toString());
        if (intPos > -1)
        {
            String strTemp = FTagsString.substring(intPos + strTag.length() +2);
            intPos = strTemp.indexOf(CH_TAG);
            if (intPos > -1)
                strTemp = strTemp.substring(0, intPos);
            
            return Integer.parseInt(strTemp);
        }
        else
        {
            return intDef;
        }
    }
    public int getInt(String strTag)
    {
        return getInt(strTag, 0);
    }
    public Long getLong(String strTag, Long longDef)
    {
        int intPos = FTagsString.indexOf(CH_TAG.toString() + strTag + CH_SEP2.toString());
        if (intPos > -1)
        {
            String strTemp = FTagsString.substring(intPos + strTag.length() +2);
            intPos = strTemp.indexOf(CH_TAG);
            if (intPos > -1)
                strTemp = strTemp.substring(0, intPos);

            return Long.parseLong(strTemp);
        }
        else
        {
            return longDef;
        }
    }
    public Long getLong(String strTag)
    {
        return getLong(strTag, 0L);
    }

    public float getFloat(String strTag, float fDef)
    {
        int intPos = FTagsString.indexOf(CH_TAG.toString() + strTag + CH_SEP2.toString());
        if (intPos > -1)
        {
            String strTemp = FTagsString.substring(intPos + strTag.length() +2);
            intPos = strTemp.indexOf(CH_TAG);
            if (intPos > -1)
                strTemp = strTemp.substring(0, intPos);

            return Float.parseFloat(strTemp);
        }
        else
        {
            return fDef;
        }
    }
    public double getDouble(String strTag, double fDef)
    {
        int intPos = FTagsString.indexOf(CH_TAG.toString() + strTag + CH_SEP2.toString());
        if (intPos > -1)
        {
            String strTemp = FTagsString.substring(intPos + strTag.length() +2);
            intPos = strTemp.indexOf(CH_TAG);
            if (intPos > -1)
                strTemp = strTemp.substring(0, intPos);

            return Double.parseDouble(strTemp);
        }
        else
        {
            return fDef;
        }
    }

    public double getDouble(String strTag)
    {
        return getDouble(strTag, 0.0);
    }

    public float getFloat(String strTag)
    {
        return getFloat(strTag, 0.0f);
    }
    public Boolean getBoolean(String strTag,  Boolean bDef)
    {
        int intPos = FTagsString.indexOf(CH_TAG.toString() + strTag + CH_SEP2.toString());
        if (intPos > -1)
        {
            String strTemp = FTagsString.substring(intPos + strTag.length() +2);
            intPos = strTemp.indexOf(CH_TAG);
            if (intPos > -1)
                strTemp = strTemp.substring(0, intPos);

            return strTemp.equals("1");
        }
        else
        {
            return bDef;
        }
    }
    public Boolean getBoolean(String strTag)
    {
        return getBoolean(strTag, false);
    }

    public java.sql.Timestamp getTimestamp(String strTag, java.sql.Timestamp tDef)
    {
        int intPos = FTagsString.indexOf(CH_TAG.toString() + strTag + CH_SEP2.toString());
        if (intPos > -1)
        {
            String strTemp = FTagsString.substring(intPos + strTag.length() +2);
            intPos = strTemp.indexOf(CH_TAG);
            if (intPos > -1)
                strTemp = strTemp.substring(0, intPos);

            return Utils.parseUTCTimestamp(strTemp);
        }
        else
        {
            return tDef;
        }
    }

    public java.sql.Timestamp getTimestamp(String strTag)
    {
        return getTimestamp(strTag, (new java.sql.Timestamp(0)));
    }

    public void remove(String strTag)
    {
        int intPos = FTagsString.indexOf(CH_TAG.toString() + strTag + CH_SEP2.toString());
        if (intPos > -1)
        {
            String strTemp = FTagsString.substring(intPos + strTag.length() +2);
            String strFirst = FTagsString.substring(0,intPos);
            int intPos2 = strTemp.indexOf(CH_TAG);
            if (intPos2 > -1)
                FTagsString = strFirst + CH_TAG.toString() + strTemp.substring(intPos2 + 1);  // remove VT also
            else
                FTagsString = strFirst;  // tag was the last one
        }
    }

    public void set(String strTag, String strValue)
    {
        if (strValue == null || strValue.trim().isEmpty())
        {
            remove(strTag);
        }
        else
        {
            int intPos = FTagsString.indexOf(CH_TAG.toString() + strTag + CH_SEP2.toString());
            if (intPos > -1)
            {
                String strTemp = FTagsString.substring(intPos + strTag.length() +2);
                String strFirst = FTagsString.substring(0,intPos);
                int intPos2 = strTemp.indexOf(CH_TAG);
                if (intPos2 > -1)
                    FTagsString = strFirst + CH_TAG.toString() + strTag + CH_SEP2 + strValue + strTemp.substring(intPos2);  // copy from found VT
                else
                    FTagsString = strFirst + CH_TAG.toString() + strTag + CH_SEP2 + strValue;  // tag was the last one
            }
            else
            {
                FTagsString += CH_TAG + strTag + CH_SEP2 + strValue;
            }

        }
    }

    public void set(String strTag, Integer intValue)
    {
        set(strTag, intValue.toString());
    }
    public void set(String strTag, Long lngValue)
    {
        set(strTag, lngValue.toString());
    }
    public void set(String strTag, Float fValue)
    {
        set(strTag, fValue.toString());
    }
    public void set(String strTag, Boolean bValue)
    {
        set(strTag, (bValue ? "1" : "0"));
    }

    public void set(String strTag, java.sql.Timestamp tValue)
    {
        set(strTag, Utils.encodeTimestamp(tValue));
    }

    
    public void setData(String strData)
    {
        FTagsString = (strData == null ? "" : strData );
    }


    public static String Tags( Object... args) throws Exception
    {
        TagValues tags = new TagValues();

        if (args.length % 2 != 0)
        {
            throw new Exception("Invalid number of arguments");
        }

        for (int x = 0; x < args.length-1; x=x+2)
        {
            tags.add(args[x], args[x+1]);
        }

        return tags.toString();

    }


    @Override
    public Iterator<String> iterator()
    {
        return new tagIterator(this);
    }

    public class tagIterator implements Iterator<String>
    {
        private int FIndex = 0;
        TagValues tags;

        public tagIterator(TagValues tags)
        {
            this.tags = tags;
        }

        @Override
        public boolean hasNext()
        {
            return FIndex < tags.count();
        }

        @Override
        public String next()
        {
            String[] nextTag = tags.tag(FIndex);
            FIndex++;
            return nextTag[0];
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }


}
