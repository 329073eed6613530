/*
 * Wraps the rule file text that RuleFileCache.findByUrl reads from its table.
 */
package cc.dorledex.major1.entity;

/**
 * A rule file kept in RuleFileCache.
 */
public class LineRuleFileState {

    private String ruleFile;

    /**
     * The text is stored as given; it may be null if the database column is null.
     */
    public LineRuleFileState(String ruleFile) {
        this.ruleFile = ruleFile;
    }

    public String getRuleFile() {
        return ruleFile;
    }
}
