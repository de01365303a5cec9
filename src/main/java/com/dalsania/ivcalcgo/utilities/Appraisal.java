/*
 * Holds one appraisal as small integer codes and tests whether an hp, attack and defence iv triple
 * fits it. The static string arrays give the wording for each choice, with index 0 blank for no
 * choice. setStatText turns the named stat into an index into statNamesFull. matchesIvs applies
 * the sum range, best stat, named stat and highest-iv tier in that order, returning false at the
 * first check that fails.
 */
package com.dalsania.ivcalcgo.utilities;

import android.util.Log;

import java.io.Serializable;

public class Appraisal implements Serializable{

    public static final String[] overallAppraisals = new String[]{"","is not likely to make much headway", "is above average", "has certainly caught my attention", "is a wonder"};
    public static final String[] battleAppraisals = new String[]{"","may not be great in battle", "is a decent Pokemon", "is a strong Pokemon", "simply amazes me"};
    public static final String[] potentialAppraisals = new String[]{"","has room for improvement", "is pretty decent", "is really strong", "looks like it can really battle"};
    public static final String[] statNames = new String[]{"","HP", "Attack", "Defence"};
    /**
     * Index 4 here is the statIndex code that matchesIvs reads as the best stat standing alone.
     */
    private static final String[] statNamesFull = new String[]{"","HP", "Attack", "Defence", "Did not say anything"};
    public static final String[] statNamesNoAttack = new String[]{"","HP", "Defence", "Did not say anything"};
    public static final String[] statNamesNoDefence = new String[]{"","HP", "Attack", "Did not say anything"};
    public static final String[] statNamesNoHp = new String[]{"","Attack", "Defence", "Did not say anything"};
    public static final String[] normStatAppraisals = new String[]{"","Its stats are not out of the norm, in my opinion", "Its stats are noticeably trending to the positive", "I am certainly impressed by its stats", "Its stats exceed my calculations"};
    public static final String[] battleStatAppraisals = new String[]{"","Its stats don't point to greatness in battle", "It'll get the job done", "It's got excellent stats", "I'm blown away by its stats"};
    public static final String[] bestStatAppraisals = new String[]{"","Its stats are all right", "It's definitely got some good stats", "Its stats are really strong", "Its stats are the best I've ever seen"};

    private int sumRange; //0 any, 1 very low, 2 low, 3 near, 4 top
    private int bestStatType; //hp 1  atk 2 def 3
    private String statText;
    /**
     * Index into statNamesFull that matchesIvs reads; it is kept in step with statText only
     * through setStatText.
     */
    private int statIndex;
    private int tier; //0 any, 1 very low, 2 low, 3 high, 4 exceptional

    public Appraisal(int sumRange, int bestStatType, String statText, int tier) {
        this.sumRange = sumRange;
        this.bestStatType = bestStatType;
        setStatText(statText);
        this.tier = tier;
    }

    /**
     * Every code is 0, so matchesIvs accepts any ivs.
     */
    public static Appraisal empty(){
        return new Appraisal(0,0,"",0);
    }

    public void setSumRange(int sumRange) {
        this.sumRange = sumRange;
    }

    public void setStatText(String statText) {
        this.statText = statText;
        // A null text resets statIndex to 0, while non-null text found nowhere in statNamesFull
        // keeps the previous index.
        if(statText != null){
            for(int i=0;i<statNamesFull.length;i++){
                if(statText.equals(statNamesFull[i])){
                    statIndex = i;
                    break;
                }
            }
        } else {
            statIndex = 0;
        }


    }

    /** For searching ivs: whether the given ivs fit this appraisal*/
    public boolean matchesIvs(int hp, int atk, int def){
        boolean matches;
        boolean namedStatMatches;

        // Works on the sum of the three ivs; for example, 15 + 14 + 8 = 37 falls in range 4, while
        // 10 + 10 + 10 = 30 is range 3.
        switch(sumRange){
            case 0: //any
                matches = true;
                break;
            case 1: //very low
                matches = (hp + atk + def <= 22);
                break;
            case 2: //low
                matches = (hp + atk + def >= 23 && hp + atk + def <= 29);
                break;
            case 3: //near
                matches = (hp + atk + def >= 30 && hp + atk + def <= 36);
                break;
            case 4: //high
                matches = (hp + atk + def >= 37);
                break;
            default:
                matches = true;
                break;
        }
        if(!matches){
            return false;
        }
        //check best stat
        switch(bestStatType){
            // Ties count as best because of >=. A code other than 1 to 3 leaves matches true from
            // the sum check.
            case 1: //hp is best stat
                matches = (hp >= def && hp >= atk);
                break;
            case 2: //attack is best stat
                matches = (atk >= hp && atk >= def);
                break;
            case 3: //def is best stat
                matches = (def >= hp && def >= atk);
                break;
        }
        if(!matches){
            return false;
        }

        // Codes 1 to 3 require the named stat to equal the best stat, so naming the best stat
        // itself, such as hp with bestStatType 1, never matches. Code 4 requires the best stat to
        // exceed both others.
        switch(statIndex){
            case 0: //no stat named
                namedStatMatches = true;
                break;
            case 1: //hp ties the best stat
                namedStatMatches = (bestStatType == 2 && hp == atk) || (bestStatType == 3 && hp == def);
                break;
            case 2: //attack ties the best stat
                namedStatMatches = (bestStatType == 1 && atk == hp) || (bestStatType == 3 && atk == def);
                break;
            case 3: //def ties the best stat
                namedStatMatches = (bestStatType == 2 && def == atk) || (bestStatType == 1 && def == hp);
                break;
            case 4: //best stat is unique
                namedStatMatches = (bestStatType == 1 && hp != atk && hp != def) ||
                        (bestStatType == 2 && atk != def && atk != hp) ||
                        (bestStatType == 3 && def != atk && def != hp);
                break;
            default:
                namedStatMatches = true;
        }

        if(!namedStatMatches){
            return false;
        }

        // tiers of the highest single iv
        boolean tierMatches;
        // The tier is set by the highest single iv: 1 means all below 8, 2 a maximum of 8 to 12, 3
        // a maximum of 13 or 14, and 4 at least one of 15 or more. For example, 13, 10, 9 passes
        // only tier 3.
        switch(tier){
            case 0:
                tierMatches = true;
                break;
            case 1:
                Log.d("Appraisal", "parseIVCombo: ");
                tierMatches = (hp < 8 && atk < 8 && def < 8);
                break;
            case 2:
                tierMatches = (hp <= 12 && atk <= 12 && def <= 12)  && (atk >= 8 || def >= 8 || hp >= 8);
                break;
            case 3:
                tierMatches = (hp <= 14 && atk <= 14 && def <= 14) && (atk >= 13 || def >= 13 || hp >= 13);
                break;
            case 4:
                tierMatches = (hp >= 15 || atk >= 15 || def >= 15);
                break;
            default:
                tierMatches = true;
        }

        if(!tierMatches){
            return false;
        }

        return true;

    }

    public int getSumRange() {
        return sumRange;
    }

    public void setBestStatType(int bestStatType) {
        this.bestStatType = bestStatType;
    }

    public int getBestStatType() {
        return bestStatType;
    }

    public void setTier(int tier) {
        this.tier = tier;
    }

    /**
     * Unlike statIndex, this gives the position of statText in the list that leaves out the best
     * stat: with bestStatType 2 and "Defence" it returns 2 from statNamesNoAttack, while statIndex
     * is 3. It returns 0 when bestStatType is not 1 to 3 or the text is not found.
     */
    public int findStatIndex() {
        if(bestStatType != 0){
            String[] selectedStats = new String[]{};

            if(bestStatType == 1){
                selectedStats = statNamesNoHp;
            } else if (bestStatType == 2){
                selectedStats = statNamesNoAttack;
            } else if (bestStatType == 3){
                selectedStats = statNamesNoDefence;
            }

            int index=0;
            for(int i=0;i<selectedStats.length;i++){
                if(statText.equals(selectedStats[i])){
                    index = i;
                    break;
                }
            }
            return index;
        } else {
            return 0;
        }

    }

    public String getStatText() {
        return statText;
    }

    public int getTier() {
        return tier;
    }
}
