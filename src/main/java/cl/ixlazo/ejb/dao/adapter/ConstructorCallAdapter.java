/*
 * Rebuilds source-like text from a parsed constructor-call tree by walking it depth-first and
 * appending to one shared StringBuilder as each node is entered and left. Entry hooks write names,
 * literals, opening parentheses and separators, and exit hooks write the matching closing
 * parentheses, so nesting in the tree becomes nesting in the text. The binary arithmetic nodes
 * override their whole case method so that each operator lands between its two operands. Field
 * names are written after a prefix given at construction, and toString returns the text once the
 * root has been applied.
 */
package cl.ixlazo.ejb.dao.adapter;

import cl.ixlazo.ejb.dao.grammar.constructorcall.analysis.DepthFirstAdapter;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AArgumentList;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ABooleanLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ACharacterLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AConstructor;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ADotIdentifier;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AExpressionArgumentListTail;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AExpressionPrimary;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AFieldAccess;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AIntegerLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AMaxMethodInvocation;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AMinMethodInvocation;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AMinusAdditiveExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ANullLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.APercentMultiplicativeExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.APlusAdditiveExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ASlashMultiplicativeExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AStarMultiplicativeExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AStringLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ASumMethodInvocation;

/**
 * Each override calls super first, so the base adapter's default entry and exit behaviour still
 * runs before any text is appended.
 */
public class ConstructorCallAdapter extends DepthFirstAdapter {

    /**
     * Text written in front of every field-access name; a null prefix is appended by StringBuilder
     * as the word null.
     */
    private String prefix;

    /**
     * Accumulates output across the whole walk and is never cleared, so applying the same adapter
     * to a second tree appends after the first tree's text.
     */
    StringBuilder builder = new StringBuilder();

    public ConstructorCallAdapter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String toString() {
        // Returns everything appended so far; during a walk this is only a partial rebuild.
        return builder.toString();
    }


    public void inAConstructor(AConstructor node) {
        super.inAConstructor(node);
        // The constructor's name is written on entry, ahead of its children, so any dotted
        // segments or argument list visited later follow it.
        builder.append(node.getIdentifier().getText());
    }

    /**
     * Nothing is appended on exit; the closing parenthesis comes from the argument list's own exit
     * hook.
     */
    public void outAConstructor(AConstructor node) {
        super.outAConstructor(node);
    }

    public void inAArgumentList(AArgumentList node) {
        super.inAArgumentList(node);
        // Paired with outAArgumentList: the opening parenthesis goes before every argument in the
        // list and the closing one after the last.
        builder.append("(");
    }

    public void outAArgumentList(AArgumentList node) {
        super.outAArgumentList(node);
        builder.append(")");
    }

    public void inADotIdentifier(ADotIdentifier node) {
        super.inADotIdentifier(node);
        // The dot and the segment name are written as one step, so segment b following a reads
        // a.b.
        builder.append(".");
        builder.append(node.getIdentifier().getText());
    }

    public void inAExpressionArgumentListTail(AExpressionArgumentListTail node) {
        super.inAExpressionArgumentListTail(node);
        // The separator is written on entry, before the tail's children are visited, so it lands
        // ahead of the argument that tail holds.
        builder.append(", ");
    }

    /**
     * A parenthesized expression keeps its parentheses, so its grouping is not lost.
     */
    public void inAExpressionPrimary(AExpressionPrimary node) {
        super.inAExpressionPrimary(node);
        builder.append("(");
    }

    public void outAExpressionPrimary(AExpressionPrimary node) {
        super.outAExpressionPrimary(node);
        // Closes the parenthesis opened on entry after all inner content, so a - (b - c) keeps its
        // grouping instead of reading as a - b - c.
        builder.append(")");
    }

    public void caseAPlusAdditiveExpressionNoName(APlusAdditiveExpressionNoName node) {
        // The whole case is overridden because no in or out hook fires between the two operands;
        // the left operand is applied, then " + " is written, then the right operand, giving infix
        // order.
        inAPlusAdditiveExpressionNoName(node);
        // Each child is visited only when present, so a missing operand or token is skipped rather
        // than dereferenced.
        if (node.getAdditiveExpressionNoName() != null)
        {
            node.getAdditiveExpressionNoName().apply(this);
        }
        if (node.getPlus() != null)
        {
            builder.append(" + ");
        }
        if (node.getMultiplicativeExpressionNoName() != null)
        {
            node.getMultiplicativeExpressionNoName().apply(this);
        }
        outAPlusAdditiveExpressionNoName(node);
    }

    public void caseAMinusAdditiveExpressionNoName(AMinusAdditiveExpressionNoName node) {
        // Same shape as the plus case; since the left child is itself an additive expression, a -
        // b - c writes the inner a - b first and then " - c", reading left to right without added
        // parentheses.
        inAMinusAdditiveExpressionNoName(node);
        if (node.getAdditiveExpressionNoName() != null)
        {
            node.getAdditiveExpressionNoName().apply(this);
        }
        if (node.getMinus() != null)
        {
            builder.append(" - ");
        }
        if (node.getMultiplicativeExpressionNoName() != null)
        {
            node.getMultiplicativeExpressionNoName().apply(this);
        }
        outAMinusAdditiveExpressionNoName(node);
    }

    public void caseAStarMultiplicativeExpressionNoName(AStarMultiplicativeExpressionNoName node) {
        // Multiplicative operators follow the plus pattern with a unary operand on the right, so a
        // * b / c is written as a * b through this case, then " / c" through the slash case.
        inAStarMultiplicativeExpressionNoName(node);
        if (node.getMultiplicativeExpressionNoName() != null)
        {
            node.getMultiplicativeExpressionNoName().apply(this);
        }
        if (node.getStar() != null)
        {
            builder.append(" * ");
        }
        if (node.getUnaryExpressionNoName() != null)
        {
            node.getUnaryExpressionNoName().apply(this);
        }
        outAStarMultiplicativeExpressionNoName(node);
    }

    public void caseASlashMultiplicativeExpressionNoName(ASlashMultiplicativeExpressionNoName node) {
        inASlashMultiplicativeExpressionNoName(node);
        if (node.getMultiplicativeExpressionNoName() != null)
        {
            node.getMultiplicativeExpressionNoName().apply(this);
        }
        if (node.getSlash() != null)
        {
            builder.append(" / ");
        }
        if (node.getUnaryExpressionNoName() != null)
        {
            node.getUnaryExpressionNoName().apply(this);
        }
        outASlashMultiplicativeExpressionNoName(node);
    }

    public void caseAPercentMultiplicativeExpressionNoName(APercentMultiplicativeExpressionNoName node) {
        inAPercentMultiplicativeExpressionNoName(node);
        if (node.getMultiplicativeExpressionNoName() != null)
        {
            node.getMultiplicativeExpressionNoName().apply(this);
        }
        if (node.getPercent() != null)
        {
            builder.append(" % ");
        }
        if (node.getUnaryExpressionNoName() != null)
        {
            node.getUnaryExpressionNoName().apply(this);
        }
        outAPercentMultiplicativeExpressionNoName(node);
    }

    /**
     * Literal token text is copied unchanged, so whatever form the lexer kept, including any
     * quotes or escapes, reaches the output.
     */
    public void inAIntegerLiteral(AIntegerLiteral node) {
        super.inAIntegerLiteral(node);
        builder.append(node.getIntegerLiteral().getText());
    }

    public void inABooleanLiteral(ABooleanLiteral node) {
        super.inABooleanLiteral(node);
        builder.append(node.getBooleanLiteral().getText());
    }

    public void inACharacterLiteral(ACharacterLiteral node) {
        super.inACharacterLiteral(node);
        builder.append(node.getCharacterLiteral().getText());
    }

    public void inAStringLiteral(AStringLiteral node) {
        super.inAStringLiteral(node);
        builder.append(node.getStringLiteral().getText());
    }

    public void inANullLiteral(ANullLiteral node) {
        super.inANullLiteral(node);
        // The null literal is written as fixed text rather than read from a token.
        builder.append("null");
    }

    public void inAFieldAccess(AFieldAccess node) {
        super.inAFieldAccess(node);
        // Prefix and name are joined with no separator of their own: prefix t. with field amount
        // gives t.amount, so any dot must be part of the prefix.
        builder.append(prefix);
        builder.append(node.getIdentifier().getText());
    }

    public void inASumMethodInvocation(ASumMethodInvocation node) {
        super.inASumMethodInvocation(node);
        // Aggregates are written as sum( on entry and ) on exit, wrapping whatever inner nodes are
        // visited; a field amount under prefix t. gives sum(t.amount).
        builder.append("sum(");
    }

    public void outASumMethodInvocation(ASumMethodInvocation node) {
        super.outASumMethodInvocation(node);
        builder.append(")");
    }

    public void inAMaxMethodInvocation(AMaxMethodInvocation node) {
        super.inAMaxMethodInvocation(node);
        // Same bracketing as sum, written with the name max.
        builder.append("max(");
    }

    public void outAMaxMethodInvocation(AMaxMethodInvocation node) {
        super.outAMaxMethodInvocation(node);
        builder.append(")");
    }

    public void inAMinMethodInvocation(AMinMethodInvocation node) {
        super.inAMinMethodInvocation(node);
        // Same bracketing as sum, written with the name min.
        builder.append("min(");
    }

    public void outAMinMethodInvocation(AMinMethodInvocation node) {
        super.outAMinMethodInvocation(node);
        builder.append(")");
    }
}
