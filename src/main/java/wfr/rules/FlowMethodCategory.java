/*
 * Serializable category record with a code, a description and a parent category, so categories can
 * nest; FlowMethod points to one through its category field.
 */
package wfr.rules;

import java.io.Serializable;

public class FlowMethodCategory implements Serializable {
    private Long code;

    private static final long serialVersionUID = -2692991514629464699L;

    private String description;

    /**
     * The enclosing category; null until setParent is called.
     */
    private FlowMethodCategory parent;

    public String getDescription() {
        return description;
    }

    public Long getCode() {
        return code;
    }

    public void setParent(FlowMethodCategory parent) {
        this.parent = parent;
    }
    
    public void setCode(Long code) {
        this.code = code;
    }

    
    
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the parent
     */
    public FlowMethodCategory getParent() {
        return parent;
    }

}
