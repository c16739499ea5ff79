/*
 * Holds one regex rewrite. A pattern with a replacement is applied directly. A null replacement
 * makes the pattern a guard for the nested sub-rules, which UserAgentModifier runs only when the
 * guard matches.
 */
package com.elvomex.wurfl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ModifierRule {
	private String description = null;
	private Pattern pattern=null;
	private String replacement = null;
	private List<ModifierRule> subModifierRules;

	public ModifierRule(String description, Pattern pattern, String replacement) {
	   this.description = description;
	   this.pattern = pattern;
	   this.replacement = replacement;	   
   }
	public String getDescription() {
   	return description;
   }  
	
	public Pattern getPattern() {
   	return pattern;
   }
	
	public String getReplacement() {
   	return replacement;
   }

	public List<ModifierRule> getSubModifierRules() {
   	return subModifierRules;
   }

	/**
	 * The list is created on the first add, so getSubModifierRules returns null until then.
	 */
	public void addSubModifierRule(ModifierRule r){
		if (null==this.subModifierRules){
			subModifierRules = new ArrayList<ModifierRule>();
		}
		subModifierRules.add(r);
	}

}
