/*
 * Exception for a failed rule run that can carry the rule name and, through the four-argument
 * constructor only, a component code and description. getShowMessage puts a labelled line for each
 * of these that is non-blank ahead of the base text, then a message label, so the user sees where
 * the failure happened before what went wrong. Message lookup and parameter formatting stay in
 * WebrunException.
 */
package wfr.exceptions;

import unnamed.a;

import wfr.util.Resources;

/**
 * Representa um erro de execucao de regra
 * 
 */
public class WFRRuleException extends WebrunException {

    private static final long serialVersionUID = 6636051583787149575L;

    /** nome da regra em que ocorreu a exception **/
    private String ruleName;
    
    /**
     * Component code; it stays null unless the four-argument constructor set it, and then
     * getShowMessage leaves out its line.
     */
    private String componentName;
    
    private String componentDescription;

    public WFRRuleException(ExceptionMessage message, String ruleName,
            Object... params) {
        super(message, params);
        this.ruleName = ruleName;
    }
    
    

    /**
     * Example: ruleName "R1" with no component data gives one line made of a.a text, the
     * LABEL_RULE string, "R1" and a newline, then the LABEL_MESSAGE prefix, then the base text.
     * With all three values null or only whitespace, the base text is returned alone.
     */
    @Override
    public String getShowMessage(Resources resources, boolean showCause) {
        StringBuilder showMsg = new StringBuilder();
        boolean rule = this.getRuleName() != null
                && this.getRuleName().trim().length() > 0;
        if (rule) {
            showMsg.append(a.a("")).append(
                    resources.getString(ExceptionMessage.LABEL_RULE)).append(
                    a.a("")).append(this.getRuleName()).append("\n");
        }
        boolean compName = this.getComponentName() != null
                && this.getComponentName().trim().length() > 0;
        if (compName) {
            showMsg.append(a.a("")).append(
                    resources.getString(ExceptionMessage.LABEL_COMPONENT_CODE))
                    .append(a.a("")).append(this.getComponentName()).append(
                            "\n");
        }
        boolean compDescription = this.getComponentDescription() != null
                && this.getComponentDescription().trim().length() > 0;
        if (compDescription) {
            showMsg
                    .append(a.a("")).append(
                            resources
                                    .getString(ExceptionMessage.LABEL_COMPONENT_DESCRIPTION))
                    .append(a.a("")).append(
                            this.getComponentDescription()).append("\n");
        }
        // The message label is written only after at least one header line, so text that stands
        // alone gets no prefix.
        if (rule || compName || compDescription) {
            showMsg
                    .append(a.a("")).append(
                            resources
                                    .getString(ExceptionMessage.LABEL_MESSAGE))
                    .append(a.a(""));
        }
        showMsg.append(super.getShowMessage(resources, showCause));
        return showMsg.toString();
    }



    /**
     * Retorna a descricao do componente
     * @return a descricao do componente
     */
    public String getComponentDescription() {
        return componentDescription;
    }
    
    /**
     * Sets the flag again after the super call, so these ExceptionMessage parameters are
     * translated in getShowMessage.
     */
    public WFRRuleException(ExceptionMessage message, String ruleName,
            ExceptionMessage... params) {
        super(message, params);
        this.ruleName = ruleName;
        localizeParameters = true;
        
    }

    public WFRRuleException(String message) {
        super(message);
    }

    /**
     * A label plus one String resolves to this overload rather than the Object varargs one, so the
     * String is kept as ruleName instead of becoming a format parameter.
     */
    public WFRRuleException(ExceptionMessage message, String ruleName) {
        super(message);
        this.ruleName = ruleName;
    }

    /**
     * The String reaches the base as messageStr, so with no label getShowMessage shows it as
     * given, without lookup.
     */
    public WFRRuleException(String message, String ruleName) {
        super(message);
        this.ruleName = ruleName;
    }
    
    public WFRRuleException(ExceptionMessage message,
            ExceptionMessage... params) {
        super(message, params);
    }
    
    /**
     * Retorna o codigo do componente que gerou o Exception
     * @return o codigo do componente
     */
    public String getComponentName() {
        return componentName;
    }



    public WFRRuleException(ExceptionMessage message) {
        super(message);
    }

    public WFRRuleException(ExceptionMessage message, Object... params) {
        super(message, params);
    }

    public String getRuleName() {
        return this.ruleName;
    }
    
    public WFRRuleException(ExceptionMessage message, String ruleName, String componentName, String componentDescription) {
        super(message);
        this.ruleName = ruleName;
        this.componentName = componentName;
        this.componentDescription = componentDescription;
    }

    
	public WFRRuleException(Throwable cause) {
		super(cause);
	}
    
}
