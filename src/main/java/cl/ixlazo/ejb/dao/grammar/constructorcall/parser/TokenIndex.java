/*
 * Numbers the token types of the constructor-call grammar: a visitor built on AnalysisAdapter
 * whose per-token case methods each store a fixed integer in the shared index field. A caller
 * applies the visitor to a token and then reads index, so the two steps must happen in that order
 * on the same instance. The numbers run 0 to 18 in a fixed order: literals first, then keywords,
 * identifier, parentheses, operators, comma and dot, with EOF last.
 */
package cl.ixlazo.ejb.dao.grammar.constructorcall.parser;

import cl.ixlazo.ejb.dao.grammar.constructorcall.analysis.AnalysisAdapter;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.EOF;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TBooleanLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TCharacterLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TComma;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TDot;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TIdentifier;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TIntegerLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TLPar;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TMaxKeyword;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TMinKeyword;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TMinus;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TNullLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TPercent;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TPlus;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TRPar;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TSlash;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TStar;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TStringLiteral;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.TSumKeyword;

@SuppressWarnings("nls")
class TokenIndex extends AnalysisAdapter
{
	/**
	 * Result of the latest visit. Only the case methods below assign it, so a token type without
	 * an override here leaves the value from the previous visit in place. Before any visit it is
	 * 0, the same number an integer literal gets.
	 */
	int index;

	@Override
	public void caseTIntegerLiteral(TIntegerLiteral node)
	{
		index = 0;
	}

	@Override
	public void caseTBooleanLiteral(TBooleanLiteral node)
	{
		index = 1;
	}

	@Override
	public void caseTCharacterLiteral(TCharacterLiteral node)
	{
		index = 2;
	}

	@Override
	public void caseTStringLiteral(TStringLiteral node)
	{
		index = 3;
	}

	@Override
	public void caseTNullLiteral(TNullLiteral node)
	{
		index = 4;
	}

	@Override
	public void caseTSumKeyword(TSumKeyword node)
	{
		index = 5;
	}

	@Override
	public void caseTMinKeyword(TMinKeyword node)
	{
		index = 6;
	}

	@Override
	public void caseTMaxKeyword(TMaxKeyword node)
	{
		index = 7;
	}

	@Override
	public void caseTIdentifier(TIdentifier node)
	{
		index = 8;
	}

	@Override
	public void caseTLPar(TLPar node)
	{
		index = 9;
	}

	@Override
	public void caseTRPar(TRPar node)
	{
		index = 10;
	}

	@Override
	public void caseTPlus(TPlus node)
	{
		index = 11;
	}

	@Override
	public void caseTMinus(TMinus node)
	{
		index = 12;
	}

	@Override
	public void caseTStar(TStar node)
	{
		index = 13;
	}

	@Override
	public void caseTSlash(TSlash node)
	{
		index = 14;
	}

	@Override
	public void caseTPercent(TPercent node)
	{
		index = 15;
	}

	@Override
	public void caseTComma(TComma node)
	{
		index = 16;
	}

	@Override
	public void caseTDot(TDot node)
	{
		index = 17;
	}

	@Override
	public void caseEOF(EOF node)
	{
		// EOF takes the highest number, 18.
		index = 18;
	}
}
