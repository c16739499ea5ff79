/*
 * Normalises user-agent strings by removing or shortening tokens such as locale codes, build ids
 * and minor version numbers. A single shared instance builds a static list of ModifierRule objects
 * once, and modifyUA runs that list in order over the string. Every top-level rule here has a null
 * replacement, so it acts as a guard: when its pattern matches the whole current string, its
 * sub-rules are applied one after another with replaceAll. Because each rule sees the output of
 * the previous ones, reordering rules changes the results.
 */
package com.elvomex.wurfl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class UserAgentModifier {
    /**
     * Shared by all callers and filled once. The synchronised getInstance guards the first build,
     * and modifyUA only reads the list afterwards.
     */
    private static List<ModifierRule> rules = null;


    /**
     * Private so that instances come only from getInstance. The null check keeps the rules from
     * being loaded twice.
     */
    private UserAgentModifier() {
        if (null == rules) {
            rules = new ArrayList<ModifierRule>();
            loadModifierRules();
        }
    }

    static synchronized public UserAgentModifier getInstance() {
        if (null == UserAgentModifier.instance) {
            UserAgentModifier.instance = new UserAgentModifier();
        }

        return UserAgentModifier.instance;
    }
    
    static private UserAgentModifier instance = null;

    /**
     * Order matters because guards are tested against the string as already edited. A string
     * containing both iPod and iPhone OS is first handled by the iPhone OS rule, which drops
     * Mobile/..., and then by the iPod rule.
     */
    private void loadModifierRules() {
        ModifierRule r = null;
        // Default method checks - exclude things which are useless and often appended but have nothing to do with the underlying UA identity  
        r = new ModifierRule ( "Match all devices", Pattern.compile(".+"), null);
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(?i)UP.Link/[\\d|\\.]+"),""));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(?i)profile/midp-[\\d|\\.]+"),""));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(?i)Configuration/cldc-[\\d|\\.]+"),""));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(?i)JavaPlatform/JP-[\\d|\\.]+"),""));

        
        rules.add(r);
        // AppleApp
        r = new ModifierRule("Remove iPhoneOSAPPWords", Pattern.compile(".*CFNetwork/[\\d|.]+ Darwin/[\\d|.]+"), null);
        // Removes the CFNetwork/Darwin suffix, then every slash followed by digits. For example,
        // "MyApp/1.2 CFNetwork/485.2 Darwin/10.3.1" ends as "MyApp".
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" CFNetwork/[\\d|.]+ Darwin/[\\d|.]+"),""));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("/[\\d|.]+"),""));
        rules.add(r);

        // Macintosh
        r = new ModifierRule("Remove MacWords", Pattern.compile(".*Macintosh.*Mac OS X.*"), null);
        // The leading space is part of the match, so " en-us" is removed along with the space
        // before it.
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" [\\w]{2}-[\\w]{2}"),""));
        // Keeps only the major build number: AppleWebKit/531.21.10 becomes AppleWebKit/531. The
        // Version rule below turns Version/4.0.4 into Version/4.0.
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(AppleWebKit/[\\d]+)[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(Version/[\\d|.]+[\\d]+)[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(Safari/[\\d]+)[\\d|.]+"),"$1"));
        rules.add(r);
        // HTC
        r = new ModifierRule("Remove AndroidHTCWords", Pattern.compile(".*Android.*HTC.*"), null);
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("_"), " "));
        rules.add(r);
        // Nokia
        r = new ModifierRule("Edit NokiaWords", Pattern.compile(".*Nokia.*"), null);
        // These lowercase fixes are case-sensitive. They run only when the guard finds the
        // capitalised word, which is also case-sensitive.
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("nokiae"), "NokiaE"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("symbianos"), "SymbianOS"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("applewebkit"), "AppleWebkit"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(AppleWebKit/[\\d]+)[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(NokiaBrowser/[\\d]+\\.[\\d]+)[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(BrowserNG/[\\d]+\\.[\\d]+)[\\d|.]+"),"$1"));
        // Drops the first dot and the digits after it in the model/firmware token. For example,
        // X12-3/456.78 following the prefix keeps only /456.
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(Nokia[\\w][\\d]+-[\\w]+/[\\d]+)\\.[\\d]+"),"$1"));
        rules.add(r);
        // Apple
        r = new ModifierRule("Remove AppleWords", Pattern.compile(".*iPhone OS.*"), null);
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" [\\w]{2}-[\\w]{2}"),""));
        r.addSubModifierRule(new ModifierRule("", Pattern.compile("(AppleWebKit/[\\d]+)[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("", Pattern.compile("(Version/[\\d|.]+[\\d]+)[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(Safari/[\\d]+)[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("iProd"), "iPad"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" Mobile/\\w+"),"" ));
        rules.add(r);
        
        // Apple iPods
        r = new ModifierRule("Remove AppleiPodWords", Pattern.compile(".*iPod.*iPhone OS.*"), null);
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" Version/\\w+"),"" ));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" Mobile/\\w+"),"" ));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" Safari/\\w+"),"" ));
        // Keeps two version parts, and only single digits in each: OS 4_2_1 becomes OS 4_2.
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(OS \\d_\\d)_\\d"),"$1" ));
        
        rules.add(r);
        
        // Apple iPad
        //  Mobile Safari 4.0.4 on iPad. User Agent: Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B334b Safari/531.21.10
        r = new ModifierRule("Remove AppleiPadWords", Pattern.compile(".*\\(iPad.*"),null);
        // For the sample string above, this rule yields "(iPad; U; CPU OS 3_2 like Mac OS X;)
        // AppleWebKit/531 (KHTML, like Gecko) Version/4.0 Mobile/7B334b Safari/531". Mobile/... is
        // kept here.
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" [\\w]{2}-[\\w]{2}"),""));
        r.addSubModifierRule(new ModifierRule("", Pattern.compile("(AppleWebKit/[\\d]+)[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("", Pattern.compile("(Version/[\\d|.]+[\\d]+)[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(Safari/[\\d]+)[\\d|.]+"),"$1"));
        rules.add(r);
        
        
        // Android
        r = new ModifierRule("Remove AndroidWords", Pattern.compile(".*Android.*"), null);
        // Removes -update plus an optional digit, so 2.2-update1 becomes 2.2.
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(-update[\\d]?)"), ""));
        // Here the locale pattern includes the following semicolon, so "Linux; U; en-us; X"
        // becomes "Linux; U; X".
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" [\\w]{2}-[\\w]{2};"),""));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(Safari/[\\d]+)[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(AppleWebKit/[\\d]+)[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" Build/\\w+"), ""));

        // Drops the space and the whole Version token, whereas the other rules only shorten it.
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" (Version/[\\d]+[\\d|.]+)"),""));
        rules.add(r);
        
        // Samsung
        r = new ModifierRule("Remove SAMSUNG SGH Words", Pattern.compile("SAMSUNG-SGH.*"), null);
        // The guard has no leading .* and matches() spans the whole string, so the user agent must
        // start with the guard's literal prefix.
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(UP.Browser/[\\d]+)[\\w|.]+"),"$1"));
        rules.add(r);
        
        // Firefox
    
        r = new ModifierRule("Remove Windows Firefox Words", Pattern.compile("Mozilla.*Windows.*Windows NT.*Gecko.*Firefox.*"),null);
        // Keeps the word Gecko and removes the slash and number after it.
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("(Gecko)/[\\d|.]+"),"$1"));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(" [\\w]{2}-[\\w]{2}"),""));
        r.addSubModifierRule(new ModifierRule("",Pattern.compile("rv:[\\d|.]+"),""));
        // Removes each .NET CLR version token. The leading dot is a regex wildcard, so it matches
        // any single character.
        r.addSubModifierRule(new ModifierRule("",Pattern.compile(".NET CLR [\\d|.]+"),""));

        rules.add(r);
	
        
    }


    /**
     * Returns an edited copy; the caller's string is not changed.
     */
    public String modifyUA(String userAgent) {
        return runRules(rules, userAgent);
    }

    /**
     * A rule with a replacement is applied everywhere it occurs. A rule with a null replacement is
     * a guard whose pattern must match the whole current string before its sub-rules run.
     * Sub-rules with a null replacement are skipped and their own sub-rules are never visited, so
     * nesting is one level deep.
     */
    private String runRules(List<ModifierRule> list, String userAgent) {

        if (null == list) {
            return userAgent;
        }

        for (ModifierRule r : list) {
            // execute this replacement
            String replacement = r.getReplacement();
            if (null != replacement) {
                userAgent = r.getPattern().matcher(userAgent).replaceAll(replacement);
            }
            // or execute contained replacements for this rule
            else if (r.getPattern().matcher(userAgent).matches()) {
                for (ModifierRule sr : r.getSubModifierRules()) {
                    String srReplacement = sr.getReplacement();
                    if (null != srReplacement) {
                        userAgent = sr.getPattern().matcher(userAgent).replaceAll(srReplacement);
                    }
                }

            }
        }
        return userAgent;
    }


}
