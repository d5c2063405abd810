/*
 * Walks a parsed constructor-call tree depth first, visiting each node's children from last to
 * first. Closing parentheses are reached before what they enclose, opening parentheses and
 * keywords after it, and list elements in reverse. Each node gets an in hook before its children
 * and an out hook after them. Every hook falls through to defaultIn or defaultOut, which do
 * nothing, so a subclass overrides only the hooks it needs. The adapter holds no fields, so any
 * result must be kept by the subclass; a walk starts when the root Start node is applied to an
 * instance.
 */
package cl.ixlazo.ejb.dao.grammar.constructorcall.analysis;

import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AAdditiveExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AArgumentList;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ABooleanLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ACharacterLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AConstructor;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AConstructorCall;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ADotIdentifier;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AExpressionArgumentListTail;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AExpressionPrimary;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AFieldAccess;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AFieldPrimary;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AIntegerLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ALiteralPrimary;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AMaxMethodInvocation;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AMethodPrimary;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AMinMethodInvocation;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AMinusAdditiveExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AMultiplicativeAdditiveExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ANullLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.APercentMultiplicativeExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.APlusAdditiveExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ASlashMultiplicativeExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AStarMultiplicativeExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AStringLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.ASumMethodInvocation;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AUnaryExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.AUnaryMultiplicativeExpressionNoName;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.Node;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.PArgumentListTail;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.PDotIdentifier;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.Start;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reverse-order walker. For every node kind it has an in hook, an out hook and a case method that
 * brackets the child visits with those hooks. Subclasses can override a single node kind or catch
 * every node through defaultIn and defaultOut.
 */
@SuppressWarnings("nls")
public class ReversedDepthFirstAdapter extends AnalysisAdapter {
    /**
     * Runs first in the whole walk, before the end-of-file token or any other node is visited.
     */
    public void inStart(Start node) {
        defaultIn(node);
    }

    /**
     * Runs last in the whole walk, after the entire constructor call has been visited.
     */
    public void outStart(Start node) {
        defaultOut(node);
    }

    /**
     * Shared fallback for every in hook in this class. Overriding it affects every node kind whose
     * own in hook is not overridden.
     */
    public void defaultIn(Node node) {
        // Do nothing
    }

    /**
     * Shared fallback for every out hook. When it runs for a node, all of that node's descendants
     * have already had their out hooks called.
     */
    public void defaultOut(Node node) {
        // Do nothing
    }

    /**
     * Entry point for the root. Unlike the other case methods it does not check children for null,
     * so a Start lacking either child throws a NullPointerException.
     */
    @Override
    public void caseStart(Start node) {
        inStart(node);
        // The end-of-file token comes before the constructor call, matching the last-to-first
        // order used throughout.
        node.getEOF().apply(this);
        node.getPConstructorCall().apply(this);
        outStart(node);
    }

    public void inAConstructorCall(AConstructorCall node) {
        defaultIn(node);
    }

    public void outAConstructorCall(AConstructorCall node) {
        defaultOut(node);
    }

    /**
     * Visits the closing parenthesis, then the argument list, then the opening parenthesis, then
     * the constructor name. Each child is skipped when it is null, which lets a call with no
     * argument list pass straight from one parenthesis to the other.
     */
    @Override
    public void caseAConstructorCall(AConstructorCall node) {
        inAConstructorCall(node);
        // Every child access below is guarded the same way: an absent child is skipped, not
        // treated as an error.
        if (node.getRPar() != null) {
            node.getRPar().apply(this);
        }
        if (node.getArgumentList() != null) {
            node.getArgumentList().apply(this);
        }
        if (node.getLPar() != null) {
            node.getLPar().apply(this);
        }
        if (node.getConstructor() != null) {
            node.getConstructor().apply(this);
        }
        // The out hook runs only after all four children, so a subclass sees the whole call here.
        outAConstructorCall(node);
    }

    public void inAConstructor(AConstructor node) {
        defaultIn(node);
    }

    public void outAConstructor(AConstructor node) {
        defaultOut(node);
    }

    /**
     * Visits the dot-identifier elements from last to first, then the leading identifier. With
     * elements [d1, d2, d3] the order is d3, d2, d1, identifier.
     */
    @Override
    public void caseAConstructor(AConstructor node) {
        inAConstructor(node);
        {
            // The list is copied before reversing, so the node's own list keeps its order. Hooks
            // that add or remove elements from the node's list during the loop also leave this
            // iteration unaffected.
            List<PDotIdentifier> copy = new ArrayList<>(node.getDotIdentifier());
            Collections.reverse(copy);
            for (PDotIdentifier e : copy) {
                e.apply(this);
            }
        }
        // The lone identifier is visited after all the dotted parts, so it is the last name a
        // subclass sees for this constructor.
        if (node.getIdentifier() != null) {
            node.getIdentifier().apply(this);
        }
        outAConstructor(node);
    }

    public void inAArgumentList(AArgumentList node) {
        defaultIn(node);
    }

    public void outAArgumentList(AArgumentList node) {
        defaultOut(node);
    }

    /**
     * Visits the tail elements in reverse, then the head expression. With tails [t1, t2] the order
     * is t2, t1, then the head, so the first argument is reached last.
     */
    @Override
    public void caseAArgumentList(AArgumentList node) {
        inAArgumentList(node);
        {
            // Same copy-then-reverse step as for dot identifiers. An empty tail list leads
            // straight to the head expression.
            List<PArgumentListTail> copy = new ArrayList<>(node.getArgumentListTail());
            Collections.reverse(copy);
            for (PArgumentListTail e : copy) {
                e.apply(this);
            }
        }
        // A missing head expression is skipped; out still runs, even when both the tails and the
        // head are absent.
        if (node.getExpressionNoName() != null) {
            node.getExpressionNoName().apply(this);
        }
        outAArgumentList(node);
    }

    public void inAExpressionArgumentListTail(AExpressionArgumentListTail node) {
        defaultIn(node);
    }

    public void outAExpressionArgumentListTail(AExpressionArgumentListTail node) {
        defaultOut(node);
    }

    /**
     * Within one tail the expression is visited before its comma token.
     */
    @Override
    public void caseAExpressionArgumentListTail(AExpressionArgumentListTail node) {
        inAExpressionArgumentListTail(node);
        if (node.getExpressionNoName() != null) {
            node.getExpressionNoName().apply(this);
        }
        if (node.getComma() != null) {
            node.getComma().apply(this);
        }
        outAExpressionArgumentListTail(node);
    }

    public void inAAdditiveExpressionNoName(AAdditiveExpressionNoName node) {
        defaultIn(node);
    }

    public void outAAdditiveExpressionNoName(AAdditiveExpressionNoName node) {
        defaultOut(node);
    }

    /**
     * This variant has just one child to descend into, so it adds only one hook pair around the
     * nested additive expression.
     */
    @Override
    public void caseAAdditiveExpressionNoName(AAdditiveExpressionNoName node) {
        inAAdditiveExpressionNoName(node);
        if (node.getAdditiveExpressionNoName() != null) {
            node.getAdditiveExpressionNoName().apply(this);
        }
        outAAdditiveExpressionNoName(node);
    }

    public void inAMultiplicativeAdditiveExpressionNoName(AMultiplicativeAdditiveExpressionNoName node) {
        defaultIn(node);
    }

    public void outAMultiplicativeAdditiveExpressionNoName(AMultiplicativeAdditiveExpressionNoName node) {
        defaultOut(node);
    }

    /**
     * Wraps a single multiplicative expression; its hooks fire around that subtree and nothing
     * else.
     */
    @Override
    public void caseAMultiplicativeAdditiveExpressionNoName(AMultiplicativeAdditiveExpressionNoName node) {
        inAMultiplicativeAdditiveExpressionNoName(node);
        if (node.getMultiplicativeExpressionNoName() != null) {
            node.getMultiplicativeExpressionNoName().apply(this);
        }
        outAMultiplicativeAdditiveExpressionNoName(node);
    }

    public void inAPlusAdditiveExpressionNoName(APlusAdditiveExpressionNoName node) {
        defaultIn(node);
    }

    public void outAPlusAdditiveExpressionNoName(APlusAdditiveExpressionNoName node) {
        defaultOut(node);
    }

    /**
     * Order is the multiplicative child, then the plus token, then the nested additive child. The
     * out hook therefore sees both operands and the operator already visited.
     */
    @Override
    public void caseAPlusAdditiveExpressionNoName(APlusAdditiveExpressionNoName node) {
        inAPlusAdditiveExpressionNoName(node);
        // Any of the three parts may be null and is then skipped without affecting the other two.
        if (node.getMultiplicativeExpressionNoName() != null) {
            node.getMultiplicativeExpressionNoName().apply(this);
        }
        if (node.getPlus() != null) {
            node.getPlus().apply(this);
        }
        if (node.getAdditiveExpressionNoName() != null) {
            node.getAdditiveExpressionNoName().apply(this);
        }
        outAPlusAdditiveExpressionNoName(node);
    }

    public void inAMinusAdditiveExpressionNoName(AMinusAdditiveExpressionNoName node) {
        defaultIn(node);
    }

    public void outAMinusAdditiveExpressionNoName(AMinusAdditiveExpressionNoName node) {
        defaultOut(node);
    }

    /**
     * Same three-step order as the plus form, with the minus token in the middle.
     */
    @Override
    public void caseAMinusAdditiveExpressionNoName(AMinusAdditiveExpressionNoName node) {
        inAMinusAdditiveExpressionNoName(node);
        if (node.getMultiplicativeExpressionNoName() != null) {
            node.getMultiplicativeExpressionNoName().apply(this);
        }
        if (node.getMinus() != null) {
            node.getMinus().apply(this);
        }
        if (node.getAdditiveExpressionNoName() != null) {
            node.getAdditiveExpressionNoName().apply(this);
        }
        outAMinusAdditiveExpressionNoName(node);
    }

    public void inAUnaryMultiplicativeExpressionNoName(AUnaryMultiplicativeExpressionNoName node) {
        defaultIn(node);
    }

    public void outAUnaryMultiplicativeExpressionNoName(AUnaryMultiplicativeExpressionNoName node) {
        defaultOut(node);
    }

    /**
     * Descends into one unary expression only.
     */
    @Override
    public void caseAUnaryMultiplicativeExpressionNoName(AUnaryMultiplicativeExpressionNoName node) {
        inAUnaryMultiplicativeExpressionNoName(node);
        if (node.getUnaryExpressionNoName() != null) {
            node.getUnaryExpressionNoName().apply(this);
        }
        outAUnaryMultiplicativeExpressionNoName(node);
    }

    public void inAStarMultiplicativeExpressionNoName(AStarMultiplicativeExpressionNoName node) {
        defaultIn(node);
    }

    public void outAStarMultiplicativeExpressionNoName(AStarMultiplicativeExpressionNoName node) {
        defaultOut(node);
    }

    /**
     * Order is the unary child, the star token, then the nested multiplicative child.
     */
    @Override
    public void caseAStarMultiplicativeExpressionNoName(AStarMultiplicativeExpressionNoName node) {
        inAStarMultiplicativeExpressionNoName(node);
        if (node.getUnaryExpressionNoName() != null) {
            node.getUnaryExpressionNoName().apply(this);
        }
        if (node.getStar() != null) {
            node.getStar().apply(this);
        }
        if (node.getMultiplicativeExpressionNoName() != null) {
            node.getMultiplicativeExpressionNoName().apply(this);
        }
        outAStarMultiplicativeExpressionNoName(node);
    }

    public void inASlashMultiplicativeExpressionNoName(ASlashMultiplicativeExpressionNoName node) {
        defaultIn(node);
    }

    public void outASlashMultiplicativeExpressionNoName(ASlashMultiplicativeExpressionNoName node) {
        defaultOut(node);
    }

    /**
     * Same order as the star form, with the slash token between the two operands.
     */
    @Override
    public void caseASlashMultiplicativeExpressionNoName(ASlashMultiplicativeExpressionNoName node) {
        inASlashMultiplicativeExpressionNoName(node);
        if (node.getUnaryExpressionNoName() != null) {
            node.getUnaryExpressionNoName().apply(this);
        }
        if (node.getSlash() != null) {
            node.getSlash().apply(this);
        }
        if (node.getMultiplicativeExpressionNoName() != null) {
            node.getMultiplicativeExpressionNoName().apply(this);
        }
        outASlashMultiplicativeExpressionNoName(node);
    }

    public void inAPercentMultiplicativeExpressionNoName(APercentMultiplicativeExpressionNoName node) {
        defaultIn(node);
    }

    public void outAPercentMultiplicativeExpressionNoName(APercentMultiplicativeExpressionNoName node) {
        defaultOut(node);
    }

    /**
     * Same order as the star form, with the percent token between the two operands.
     */
    @Override
    public void caseAPercentMultiplicativeExpressionNoName(APercentMultiplicativeExpressionNoName node) {
        inAPercentMultiplicativeExpressionNoName(node);
        if (node.getUnaryExpressionNoName() != null) {
            node.getUnaryExpressionNoName().apply(this);
        }
        if (node.getPercent() != null) {
            node.getPercent().apply(this);
        }
        if (node.getMultiplicativeExpressionNoName() != null) {
            node.getMultiplicativeExpressionNoName().apply(this);
        }
        outAPercentMultiplicativeExpressionNoName(node);
    }

    public void inAUnaryExpressionNoName(AUnaryExpressionNoName node) {
        defaultIn(node);
    }

    public void outAUnaryExpressionNoName(AUnaryExpressionNoName node) {
        defaultOut(node);
    }

    /**
     * Every unary expression reaches its value through a single primary child.
     */
    @Override
    public void caseAUnaryExpressionNoName(AUnaryExpressionNoName node) {
        inAUnaryExpressionNoName(node);
        if (node.getPrimary() != null) {
            node.getPrimary().apply(this);
        }
        outAUnaryExpressionNoName(node);
    }

    public void inALiteralPrimary(ALiteralPrimary node) {
        defaultIn(node);
    }

    public void outALiteralPrimary(ALiteralPrimary node) {
        defaultOut(node);
    }

    /**
     * Wraps one literal; the concrete literal case that follows does the token visit.
     */
    @Override
    public void caseALiteralPrimary(ALiteralPrimary node) {
        inALiteralPrimary(node);
        if (node.getLiteral() != null) {
            node.getLiteral().apply(this);
        }
        outALiteralPrimary(node);
    }

    public void inAExpressionPrimary(AExpressionPrimary node) {
        defaultIn(node);
    }

    public void outAExpressionPrimary(AExpressionPrimary node) {
        defaultOut(node);
    }

    /**
     * Parenthesized expression: closing parenthesis first, then the inner expression, then the
     * opening parenthesis.
     */
    @Override
    public void caseAExpressionPrimary(AExpressionPrimary node) {
        inAExpressionPrimary(node);
        if (node.getRPar() != null) {
            node.getRPar().apply(this);
        }
        if (node.getExpressionNoName() != null) {
            node.getExpressionNoName().apply(this);
        }
        if (node.getLPar() != null) {
            node.getLPar().apply(this);
        }
        outAExpressionPrimary(node);
    }

    public void inAFieldPrimary(AFieldPrimary node) {
        defaultIn(node);
    }

    public void outAFieldPrimary(AFieldPrimary node) {
        defaultOut(node);
    }

    /**
     * Hands off to the field-access case, which handles the dotted parts.
     */
    @Override
    public void caseAFieldPrimary(AFieldPrimary node) {
        inAFieldPrimary(node);
        if (node.getFieldAccess() != null) {
            node.getFieldAccess().apply(this);
        }
        outAFieldPrimary(node);
    }

    public void inAMethodPrimary(AMethodPrimary node) {
        defaultIn(node);
    }

    public void outAMethodPrimary(AMethodPrimary node) {
        defaultOut(node);
    }

    /**
     * Hands off to the sum, max or min invocation case, whichever the child is.
     */
    @Override
    public void caseAMethodPrimary(AMethodPrimary node) {
        inAMethodPrimary(node);
        if (node.getMethodInvocation() != null) {
            node.getMethodInvocation().apply(this);
        }
        outAMethodPrimary(node);
    }

    public void inAFieldAccess(AFieldAccess node) {
        defaultIn(node);
    }

    public void outAFieldAccess(AFieldAccess node) {
        defaultOut(node);
    }

    /**
     * Same traversal as a constructor name: dotted parts last to first, then the leading
     * identifier. With parts [d1, d2] the order is d2, d1, identifier.
     */
    @Override
    public void caseAFieldAccess(AFieldAccess node) {
        inAFieldAccess(node);
        {
            // Copied so reversing does not reorder the node's own list.
            List<PDotIdentifier> copy = new ArrayList<>(node.getDotIdentifier());
            Collections.reverse(copy);
            for (PDotIdentifier e : copy) {
                e.apply(this);
            }
        }
        if (node.getIdentifier() != null) {
            node.getIdentifier().apply(this);
        }
        outAFieldAccess(node);
    }

    public void inADotIdentifier(ADotIdentifier node) {
        defaultIn(node);
    }

    public void outADotIdentifier(ADotIdentifier node) {
        defaultOut(node);
    }

    /**
     * The identifier is visited before its dot token, since the children are taken last to first.
     */
    @Override
    public void caseADotIdentifier(ADotIdentifier node) {
        inADotIdentifier(node);
        if (node.getIdentifier() != null) {
            node.getIdentifier().apply(this);
        }
        if (node.getDot() != null) {
            node.getDot().apply(this);
        }
        outADotIdentifier(node);
    }

    public void inASumMethodInvocation(ASumMethodInvocation node) {
        defaultIn(node);
    }

    public void outASumMethodInvocation(ASumMethodInvocation node) {
        defaultOut(node);
    }

    /**
     * Order is closing parenthesis, inner expression, opening parenthesis, then the keyword. The
     * keyword is the last child visited, just before the out hook.
     */
    @Override
    public void caseASumMethodInvocation(ASumMethodInvocation node) {
        inASumMethodInvocation(node);
        if (node.getRPar() != null) {
            node.getRPar().apply(this);
        }
        if (node.getExpressionNoName() != null) {
            node.getExpressionNoName().apply(this);
        }
        if (node.getLPar() != null) {
            node.getLPar().apply(this);
        }
        // Skipped when null, like the other children; out still fires.
        if (node.getSumKeyword() != null) {
            node.getSumKeyword().apply(this);
        }
        outASumMethodInvocation(node);
    }

    public void inAMaxMethodInvocation(AMaxMethodInvocation node) {
        defaultIn(node);
    }

    public void outAMaxMethodInvocation(AMaxMethodInvocation node) {
        defaultOut(node);
    }

    /**
     * Same four-step order as the sum invocation, ending with the max keyword.
     */
    @Override
    public void caseAMaxMethodInvocation(AMaxMethodInvocation node) {
        inAMaxMethodInvocation(node);
        if (node.getRPar() != null) {
            node.getRPar().apply(this);
        }
        if (node.getExpressionNoName() != null) {
            node.getExpressionNoName().apply(this);
        }
        if (node.getLPar() != null) {
            node.getLPar().apply(this);
        }
        if (node.getMaxKeyword() != null) {
            node.getMaxKeyword().apply(this);
        }
        outAMaxMethodInvocation(node);
    }

    public void inAMinMethodInvocation(AMinMethodInvocation node) {
        defaultIn(node);
    }

    public void outAMinMethodInvocation(AMinMethodInvocation node) {
        defaultOut(node);
    }

    /**
     * Same four-step order as the sum invocation, ending with the min keyword.
     */
    @Override
    public void caseAMinMethodInvocation(AMinMethodInvocation node) {
        inAMinMethodInvocation(node);
        if (node.getRPar() != null) {
            node.getRPar().apply(this);
        }
        if (node.getExpressionNoName() != null) {
            node.getExpressionNoName().apply(this);
        }
        if (node.getLPar() != null) {
            node.getLPar().apply(this);
        }
        if (node.getMinKeyword() != null) {
            node.getMinKeyword().apply(this);
        }
        outAMinMethodInvocation(node);
    }

    public void inAIntegerLiteral(AIntegerLiteral node) {
        defaultIn(node);
    }

    public void outAIntegerLiteral(AIntegerLiteral node) {
        defaultOut(node);
    }

    /**
     * Each literal case visits its one token between its own in and out hooks; a null token is
     * skipped.
     */
    @Override
    public void caseAIntegerLiteral(AIntegerLiteral node) {
        inAIntegerLiteral(node);
        if (node.getIntegerLiteral() != null) {
            node.getIntegerLiteral().apply(this);
        }
        outAIntegerLiteral(node);
    }

    public void inABooleanLiteral(ABooleanLiteral node) {
        defaultIn(node);
    }

    public void outABooleanLiteral(ABooleanLiteral node) {
        defaultOut(node);
    }

    /**
     * Same shape as the integer case, for a boolean token.
     */
    @Override
    public void caseABooleanLiteral(ABooleanLiteral node) {
        inABooleanLiteral(node);
        if (node.getBooleanLiteral() != null) {
            node.getBooleanLiteral().apply(this);
        }
        outABooleanLiteral(node);
    }

    public void inACharacterLiteral(ACharacterLiteral node) {
        defaultIn(node);
    }

    public void outACharacterLiteral(ACharacterLiteral node) {
        defaultOut(node);
    }

    /**
     * Same shape as the integer case, for a character token.
     */
    @Override
    public void caseACharacterLiteral(ACharacterLiteral node) {
        inACharacterLiteral(node);
        if (node.getCharacterLiteral() != null) {
            node.getCharacterLiteral().apply(this);
        }
        outACharacterLiteral(node);
    }

    public void inAStringLiteral(AStringLiteral node) {
        defaultIn(node);
    }

    public void outAStringLiteral(AStringLiteral node) {
        defaultOut(node);
    }

    /**
     * Same shape as the integer case, for a string token.
     */
    @Override
    public void caseAStringLiteral(AStringLiteral node) {
        inAStringLiteral(node);
        if (node.getStringLiteral() != null) {
            node.getStringLiteral().apply(this);
        }
        outAStringLiteral(node);
    }

    public void inANullLiteral(ANullLiteral node) {
        defaultIn(node);
    }

    public void outANullLiteral(ANullLiteral node) {
        defaultOut(node);
    }

    /**
     * Same shape as the other literal cases. Because this is the last case method listed,
     * overriding it affects null literals only.
     */
    @Override
    public void caseANullLiteral(ANullLiteral node) {
        inANullLiteral(node);
        if (node.getNullLiteral() != null) {
            node.getNullLiteral().apply(this);
        }
        outANullLiteral(node);
    }
}
