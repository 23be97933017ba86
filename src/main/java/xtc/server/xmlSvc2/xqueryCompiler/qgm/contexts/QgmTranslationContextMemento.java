/*
 * Stores four boolean translation flags and a quantifier in final fields that only the constructor
 * sets. Each getter returns its field as it was passed in.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

/**
 * Holds the translation flags of a {@link QgmTranslationContext} while a nested expression is
 * translated with reset flags. Built by QgmTranslationContext.getMemento and handed back to
 * QgmTranslationContext.setMemento.
 */
public class QgmTranslationContextMemento {

    private final boolean generatePositionInformation;

    private final boolean generateContextSizeInformation;

    private final boolean generateDupElim;

    private final boolean orderBySemantics;

    private final QgmTupleVariable.Quantifier quantifier;

    /**
     * Argument order matches the field order. All four flags are plain booleans, so a caller that
     * swaps two of them still compiles and silently restores the wrong flag.
     */
    public QgmTranslationContextMemento(boolean generatePositionInformation,
            boolean generateContextSizeInformation, boolean generateDupElim,
            boolean orderBySemantics, QgmTupleVariable.Quantifier quantifier) {
        this.generatePositionInformation = generatePositionInformation;
        this.generateContextSizeInformation = generateContextSizeInformation;
        this.generateDupElim = generateDupElim;
        this.orderBySemantics = orderBySemantics;
        this.quantifier = quantifier;
    }

    public boolean getGeneratePositionInformation() {
        return this.generatePositionInformation;
    }

    public boolean getGenerateContextSizeInformation() {
        return this.generateContextSizeInformation;
    }

    public boolean getGenerateDupElim() {
        return this.generateDupElim;
    }

    public boolean getOrderBySemantics() {
        return this.orderBySemantics;
    }

    /**
     * Returns the quantifier exactly as it was passed to the constructor, including null.
     */
    public QgmTupleVariable.Quantifier getQuantifier() {
        return this.quantifier;
    }
}
