package wfr.rules;

import java.io.Serializable;
import java.util.List;

public class FlowMethod implements Serializable {

    private FlowMethodCategory category;
    private String javaSource;
    private Long code;
    private String name;
    private String bdSource;
    private String description;
    private String summary;
    private String compatibility;
    private static final long serialVersionUID = 2956791296062691057L;

    private List<String> params;
    private String callName;
    private String variantReturn;
    private String javascriptSource;
    private Integer type;

    public String getCompatibility() {
        return compatibility;
    }
    
    /**
     * Sets the code
     * @param code the code to set
     */
    public void setCode(Long code) {
        this.code = code;
    }
    
    /**
     * Sets the bdSource
     * @param bdSource the bdSource to set
     */
    public void setBdSource(String bdSource) {
        this.bdSource = bdSource;
    }
    
    /**
     * Sets the category
     * @param category the category to set
     */
    public void setCategory(FlowMethodCategory category) {
        this.category = category;
    }
    
    /**
     * Sets the callName
     * @param callName the callName to set
     */
    public void setCallName(String callName) {
        this.callName = callName;
    }
    
    /**
     * Sets the javaSource
     * @param javaSource the javaSource to set
     */
    public void setJavaSource(String javaSource) {
        this.javaSource = javaSource;
    }

    public void setCompatibility(String compatibility) {
        this.compatibility = compatibility;
    }

    public String getCallName() {
        return callName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVariantReturn() {
        return variantReturn;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * @return the source
     */
    public String getJavaSource() {
        return javaSource;
    }

    /**
     * @param summary
     *            the summary to set
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<String> getParams() {
        return params;
    }

    public void setJavascriptSource(String javascriptSource) {
        this.javascriptSource = javascriptSource;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the name
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }

    /**
     * @return the sourceBD
     */
    public String getBdSource() {
        return bdSource;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setVariantReturn(String variantReturn) {
        this.variantReturn = variantReturn;
    }

    public String getJavascriptSource() {
        return javascriptSource;
    }

    public Long getCode() {
        return code;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the category
     */
    public FlowMethodCategory getCategory() {
        return category;
    }

}
