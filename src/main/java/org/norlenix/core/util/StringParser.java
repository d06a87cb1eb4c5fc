package org.norlenix.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StringParser
{

    public static final Character CH_SEP = '\u0007';
    public static final Character CH_LINE = '\u0006';
    public static final Character EX_LINE = '\u0004';
    public static final Character CH_BLK = '\u000F';


    public  static final String CRLF = "\r\n";
    public  static final String LINE_SEPARATOR_PATTERN = "\r\n|[\n\r\u2028\u2029\u0085]";


    private String str;
    private boolean FEmptyFirst = false;   // the last token added was empty and opened the string or a line

    public StringParser(String st)
    {
        str = st;
    }

    public StringParser()
    {
        str = "";
    }

    public StringParser(List<String> list)
    {
        str = "";
        for (String item: list)
        {
            addToken(item);
        }
    }

    public void NormalizeLines()
    {
        str = str.replaceAll(LINE_SEPARATOR_PATTERN, CH_LINE.toString());
    }

    public void SetData(String strData)
    {
        str = strData;
        FEmptyFirst = false;
    }


    public List<String> asList()
    {
        List<String> result = new ArrayList<>();
        while(hasnext())
        {
            result.add(GetToken());
        }
        return result;
    }

    public String GetToken()
    {
        String result;
        int n = str.indexOf(CH_SEP);
        if (n == 0)
        {
            result = "";
            str = str.substring(1);
        }
        else if (n > 0)
        {
            result = str.substring(0,n);
            str = str.substring(n+1);
        }
        else
        {
            result = str;
            str = "";
        }
        return result;
    }
    public Boolean GetTokenBool()
    {
        return GetToken().startsWith("1");
    }
    public String GetToken(char sep)
    {
        String result;
        int n = str.indexOf(sep);
        if (n > -1)
        {
            result = str.substring(0,n);
            str = str.substring(n+1);
        }
        else
        {
            result = str;
            str = "";
        }
        return result;
    }
    public Integer GetTokenInt()
    {
        String res = GetToken();
        Integer result = 0;
        try
        {
            result = java.lang.Integer.parseInt(res);
        }
        catch (NumberFormatException e){}
        return result;
    }
    public Integer GetTokenInt(char sep)
    {
        String res = GetToken(sep);
        Integer result = 0;
        try
        {
            result = java.lang.Integer.parseInt(res);
        }
        catch (NumberFormatException e){}        
        return result;
    }
    public Long GetTokenLong()
    {
        String res = GetToken();
        Long result = 0L;
        try
        {
            result = java.lang.Long.parseLong(res);
        }
        catch (NumberFormatException e){}
        return result;
    }
    public Integer GetTokenIntDef(Integer defVal)
    {
        String res = GetToken();
        Integer result;
        try
        {
            result = java.lang.Integer.parseInt(res);
        }
        catch (NumberFormatException e)
        {
            result = defVal;
        }
        return result;
    }

    public Float GetTokenFloat()
    {
        String res = GetToken();
        Float result = 0f;
        try
        {
            result = java.lang.Float.parseFloat(res);
        }
        catch (NumberFormatException e){}

        return result;
    }

    public Double GetTokenDouble()
    {
        String res = GetToken();
        Double result = 0.0;
        try
        {
            result = java.lang.Double.parseDouble(res);
        }
        catch (NumberFormatException e){}

        return result;
    }

    public String CopyToken()
    {
        int n = str.indexOf(CH_SEP);
        if (n > -1)
        {
            return str.substring(0,n);
        }
        else
        {
            return str;
        }
    }

    public String CopyToken(char sep)
    {
        int n = str.indexOf(sep);
        if (n > -1)
        {
            return str.substring(0,n);
        }
        else
        {
            return str;
        }
    }

    public Integer CopyTokenInt()
    {
        String res = CopyToken();
        Integer result = 0;
        try
        {
            result = java.lang.Integer.parseInt(res);
        }
        catch (NumberFormatException e){}
        return result;
    }    

    public String CopyLine()
    {
        int n = str.indexOf(CH_LINE);
        if (n > -1)
        {
            return str.substring(0,n);
        }
        else
        {
            return str;
        }
    }

    public String GetLine()
    {
        String result;
        int n = str.indexOf(CH_LINE);
        if (n > -1)
        {
            result = str.substring(0,n);
            str = str.substring(n+1);
        }
        else
        {
            result = str;
            str = "";
        }
        return result;
    }

    public String GetBlock()
    {
        String result;
        int n = str.indexOf(CH_BLK);
        if (n > -1)
        {
            result = str.substring(0,n);
            str = str.substring(n+1);
        }
        else
        {
            result = str;
            str = "";
        }
        return result;
    }

    public static String GetMessage(StringBuilder buffer)
    {
        String result;
        int n = buffer.indexOf(CH_BLK.toString());
        if (n > -1)
        {
            result = buffer.substring(0,n);
            buffer.delete(0,n+1);
        }
        else
        {
            result = buffer.toString();
            buffer.setLength(0);
        }
        return result;
    }

    public String GetChars(Integer n)
    {
        String result;
        if (n > str.length()) n = -1;
        if (n > 0)
        {
            result = str.substring(0,n);
            str = str.substring(n);
        }
        else
        {
            result = str;
            str = "";
        }
        return result;
    }

    public String GetLastToken()
    {
        String result;
        int n = str.lastIndexOf(CH_SEP);
        if (n > -1)
        {
            result = str.substring(n+1);
            str = str.substring(0,n);
        }
        else
        {
            result = str;
            str = "";
        }
        return result;
    }

    public Boolean hasnext()
    {
        if (str.isEmpty()) return false;
        if (str.length() == 1 && str.charAt(0) == CH_SEP)
            return false;
        else
            return true;
    }



    public Boolean hasnext(char sep)
    {
        if (str.isEmpty()) return false;
        if (str.length() == 1 && str.charAt(0) == sep)
            return false;
        else
            return true;
    }

    public String GetBufferLine(StringBuilder Buffer,String strData)
    {
        String result = "";
        Buffer.append(strData);
        int n = Buffer.indexOf(StringParser.CH_LINE.toString());
        if (n > -1)
        {
            result = Buffer.substring(0, n);
            Buffer.delete(0, n+1);
        }
        return result;
    }

    public void clear()
    {
        str = "";
        FEmptyFirst = false;
    }

    public class NameComparator implements Comparator<String>
    {
        @Override
        public int compare(String t, String t1)
        {
            return t.toLowerCase().compareTo(t1.toLowerCase());
        }
    }

    public void sort()
    {
        List<String> slist = new ArrayList<>();
        while(this.hasnext())
        {
            slist.add(this.GetToken());
        }

        Collections.sort(slist, new NameComparator());
        this.clear();
        for (String item: slist)
        {
            this.addToken(item);
        }

    }


////////////////////////////////////// ADD TOKENS ////////////////////////////////////////////////
    public final void addToken( Object token)
    {
        if (token.equals("<line>"))
        {
            str += CH_LINE;
            FEmptyFirst = false;
        }
        else if(token.equals("<sep>"))
        {
            str += CH_SEP;
        }
        else if(token.equals("<blk>"))
        {
            str += CH_BLK;
            FEmptyFirst = false;
        }
        else
        {
            boolean blnSep = FEmptyFirst || (!str.isEmpty() && !str.endsWith(CH_LINE.toString()) && !str.endsWith(CH_BLK.toString()));
            if (blnSep) str += CH_SEP;

            if (token instanceof Boolean) str +=  (((Boolean)token) ? "1" : "0");
            else str += token;
            FEmptyFirst = !blnSep && token.toString().isEmpty();
        }
    }

    public void delToken(Object token)
    {
        String stoken = token.toString();
        int pos = str.indexOf(stoken);
        while (pos > -1 && ((pos > 0 && str.charAt(pos - 1) != CH_SEP) || (pos + stoken.length() < str.length() && str.charAt(pos + stoken.length()) != CH_SEP)))
        {
            pos = pos < str.length() ? str.indexOf(stoken, pos + 1) : -1;
        }
        if (pos > -1)
        {
            // first check to see if token is at element beginning and
            if (pos > 0 && str.charAt(pos - 1) != CH_SEP)
            {
                return;
            }
            // char at end is separator char:
            if (pos + stoken.length() < str.length() && str.charAt(pos + stoken.length()) != CH_SEP)
            {
                return;
            }
            else
            {
                if (pos == 0)
                {
                    if (pos + stoken.length() < str.length())
                    {
                        str = str.substring(pos + stoken.length() + 1);
                    }
                    else
                    {
                        str = "";
                    }
                }
                else if (pos + stoken.length() < str.length())
                {
                    str = str.substring(0, pos) + str.substring(pos + stoken.length() + 1);
                }
                else
                {
                    str = str.substring(0, pos-1);
                }



            }

        }
    }

    public void addLine()
    {
        addToken("<line>");
    }
    public void addBlock()
    {
        addToken("<blk>");
    }


    public static String Tokens( Object... args)
    {
        StringBuilder result = new StringBuilder();
        for (int x = 0; x < args.length; x++)
        {
            String token;
            if (args[x] == null)
                token = "";
            else
                token = args[x].toString();

            if (token.equals("<line>"))
            {
                result.append(CH_LINE);
            }
            else if(token.equals("<sep>"))
            {
                result.append(CH_SEP);
            }
            else if(args[x] instanceof Boolean)
            {
                result.append((Boolean)(args[x])? "1":"0");
                if (x < args.length-1)
                {
                    result.append(CH_SEP);
                }
            }
            else
            {
                result.append(token);
                if (x < args.length-1)
                {
                    result.append(CH_SEP);
                }
            }
        }

        return result.toString();
    }

    public static void AddToken(StringBuilder Buf, Object token)
    {
        Buf.append(token.toString());
        Buf.append(CH_SEP);
    }

    public static void AddTokens(StringBuilder Buf, Object... args)
    {
        for (int x = 0; x < args.length; x++)
        {
            String token = args[x].toString();
            if (token.equals("<line>"))
            {
                Buf.append(CH_LINE);
            }
            else if(token.equals("<sep>"))
            {
                Buf.append(CH_SEP);
            }
            else if(args[x] instanceof Boolean)
            {
                Buf.append((Boolean)(args[x])? "1":"0");
                if (x < args.length-1)
                {
                    Buf.append(CH_SEP);
                }
            }
            else
            {
                Buf.append(token);
                if (x < args.length-1)
                {
                    Buf.append(CH_SEP);
                }
            }
        }
        Buf.append(CH_SEP);

    }



    public static StringParser InitialTokens( Object... args)
    {
        StringParser sp = new StringParser();
        for (int x = 0; x < args.length; x++)
        {
            String token = args[x].toString();
            if (token.equals("<line>"))
            {
                sp.str += CH_LINE;
            }
            else if(token.equals("<sep>"))
            {
                sp.str += CH_SEP;
            }
            else if(args[x] instanceof Boolean)
            {
                sp.str += (((Boolean)args[x])? "1" : "0");
                if (x < args.length-1)
                {
                    sp.str += CH_SEP;
                }
            }
            else
            {
                sp.str +=  token;
                if (x < args.length-1)
                {
                    sp.str += CH_SEP;
                }
            }
        }
        sp.str += CH_SEP;
        return  sp;
    }



    @Override
    public String toString()
    {
        return str;
    }

    public List<String> toList()
    {
        List<String> result = new ArrayList<>();
        while(hasnext())
        {
            result.add(GetToken(',').trim());
        }
        return result;
    }


    public String toPrint()
    {
        return str.replace(CH_SEP,'+').replace(CH_LINE,'\n');
    }



}
