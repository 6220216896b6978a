// Stand-in for the Kingdee Cosmic platform: Kingdee's JUEL fork; the expression factory hands on to JUEL.
package de.odysseus.nocode;

public class ExpressionFactoryImpl extends de.odysseus.el.ExpressionFactoryImpl {
}
