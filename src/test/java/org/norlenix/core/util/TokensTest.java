package org.norlenix.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The token formats every message and data file is made of
 */
class TokensTest {

    @Test
    void tokensAndLinesParseBackInOrder() {
        String data = StringParser.Tokens("room", 12, true, "<line>", "next", "");
        assertEquals("room\u000712\u00071\u0007\u0006next\u0007", data);

        StringParser sp = new StringParser(data);
        assertEquals("room", sp.GetToken());
        assertEquals(12, sp.GetTokenInt());
        assertEquals(true, sp.GetTokenBool());
        assertEquals("", sp.GetLine());
        assertEquals("next", sp.GetToken());
        assertFalse(sp.hasnext());
    }

    @Test
    void numbersFallBackWhenTheTokenIsNotOne() {
        StringParser sp = new StringParser(StringParser.Tokens("x", "y", "7"));
        assertEquals(0, sp.GetTokenInt());
        assertEquals(5, sp.GetTokenIntDef(5));
        assertEquals(7L, sp.GetTokenLong());
    }

    @Test
    void anEmptyFirstTokenKeepsItsPlace() {
        assertEquals(List.of("", "carol", "dave"), new StringParser(List.of("", "carol", "dave")).asList());
    }

    @Test
    void deletingATokenTakesTheWholeTokenOnly() {
        StringParser ops = new StringParser(StringParser.Tokens("bobby", "bob", "carol"));
        ops.delToken("bob");
        assertEquals(StringParser.Tokens("bobby", "carol"), ops.toString());
    }

    @Test
    void repetitiveTextComesBackWholeFromZlib() {
        String text = "hello world ".repeat(20000);
        assertEquals(text, Zlib.decompressStr(Zlib.compress(text)));
    }

    @Test
    void setReplacesOrRemovesATagAndKeepsTheOthers() {
        TagValues tags = new TagValues();
        tags.add("name", "alice");
        tags.add("port", 8484);
        tags.add("mode", "F");

        tags.set("port", "9000");
        tags.set("name", "");

        assertEquals(9000, tags.getInt("port"));
        assertEquals("F", tags.get("mode"));
        assertEquals("", tags.get("name"));
        assertEquals(-1, tags.getInt("name", -1));
    }

    @Test
    void exportedTagsTravelInsideATokenAndImportBack() {
        TagValues tags = new TagValues();
        tags.add("topic", "a b");
        tags.add("opList", StringParser.Tokens("", "carol", "dave", ""));

        StringParser sp = new StringParser(StringParser.Tokens("Lobby", tags.export(), "end"));
        assertEquals("Lobby", sp.GetToken());
        TagValues back = new TagValues(TagValues.Import(sp.GetToken()));
        assertEquals("end", sp.GetToken());

        assertEquals(tags.toString(), back.toString());
        assertEquals("a b", back.get("topic"));
    }
}
