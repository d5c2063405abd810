/*
 * Checks that ConstructorCallAdapter, applied to the tree that the constructor-call Lexer and
 * Parser build, writes the call back with the given prefix on each bare field path, while names of
 * functions, literals, operators and parentheses stay as written. Input the grammar refuses fails
 * in the parser, before the adapter sees it.
 */
package cl.ixlazo.ejb.dao.adapter;

import cl.ixlazo.ejb.dao.grammar.constructorcall.lexer.Lexer;
import cl.ixlazo.ejb.dao.grammar.constructorcall.parser.Parser;
import cl.ixlazo.ejb.dao.grammar.constructorcall.parser.ParserException;

import java.io.PushbackReader;
import java.io.StringReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConstructorCallAdapterTest {

    /**
     * A fresh adapter is applied to the tree that parse() returns, and its toString gives the
     * rewritten text, so each expected string shows the "i." prefix.
     */
    private static String rewrite(String call) throws Exception {
        ConstructorCallAdapter adapter = new ConstructorCallAdapter("i.");
        new Parser(new Lexer(new PushbackReader(new StringReader(call)))).parse().apply(adapter);
        return adapter.toString();
    }

    @Test
    public void prefixesFieldsAndKeepsTheRest() throws Exception {
        assertEquals("com.acme.Total(i.name, sum(i.amount * 2))", rewrite("com.acme.Total(name, sum(amount * 2))"));
        // Spacing is normalised, so "x.y-1" becomes "i.x.y - 1". The literals 'c', "s", null and
        // true get no prefix.
        assertEquals("a.B(i.x.y - 1 + i.z / 3 % 2, max(i.p), min(i.q), 'c', \"s\", null, true)",
                rewrite("a.B( x.y-1+z/3%2 , max(p), min(q), 'c', \"s\", null, true )"));
    }

    @Test
    public void keepsParentheses() throws Exception {
        assertEquals("B((i.a + 1) * 2)", rewrite("B((a + 1) * 2)"));
    }

    @Test
    public void refusesWhatIsNotAConstructorCall() {
        // An empty argument list, a trailing comma and a top-level sum(...) call are each refused
        // with ParserException.
        assertThrows(ParserException.class, () -> rewrite("B()"));
        assertThrows(ParserException.class, () -> rewrite("B(a,)"));
        assertThrows(ParserException.class, () -> rewrite("sum(a)"));
    }
}
