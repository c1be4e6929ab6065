/*
 * Keeps the ids of played voices in the "played" value of the "obrevan" shared preferences as one
 * string with a comma after each id, such as "a,b,". savePlayedId appends an id once, isPlayed
 * checks one id, and setPlayed marks matching Voice objects in a list. Each method rereads the
 * string and splits it on commas, so ids must not contain a comma. Failures are printed and
 * otherwise ignored.
 */
package cn.com.obrevan.utils;

import android.content.Context;

import cn.com.obrevan.entity.Voice;

import java.util.List;

/**
 * 已播放语音的Id管理
 */
public class PlayedVoiceIdUtil {

    public static void savePlayedId(Context mContext,String newId){
        try {
            // The cast expects a String; any other stored value throws, the catch swallows it, and
            // nothing is saved.
            String played = (String) SharePreferenceManager.getSharePreferenceValue(mContext,"obrevan","played","");
            boolean isPlayed = false;
            if(!StringUtils.isEmpty(played)){
                // split drops the trailing empty piece, so "a,b," yields exactly two ids.
                String[] playedId = played.split(",");
                for(String id : playedId ){
                    if(id.equals(newId)){
                        isPlayed = true;
                        break;
                    }
                }
            }
            if(!isPlayed){
                // Appending the id plus a comma keeps the format: "" becomes "a,", then "a,b,".
                SharePreferenceManager.saveBatchSharedPreference(mContext,"obrevan", "played", played + newId+",");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isPlayed(Context mContext,String newId){
        boolean isPlayed = false;
        try {
            String played = (String) SharePreferenceManager.getSharePreferenceValue(mContext,"obrevan","played","");
            if(!StringUtils.isEmpty(played)){
                String[] playedId = played.split(",");
                for(String id : playedId ){
                    if(id.equals(newId)){
                        // Returns on the first match; a failed read falls through to false, so
                        // errors count as not played.
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPlayed;
    }

    public static List<Voice> setPlayed(Context mContext,List<Voice> voices){

        // A null or empty list is returned as given without reading preferences.
        if(voices==null||voices.isEmpty()){
            return voices;
        }

        try {
            String played = (String) SharePreferenceManager.getSharePreferenceValue(mContext, "obrevan", "played", "");
            if (!StringUtils.isEmpty(played)) {
                String[] playedId = played.split(",");
                for (Voice voice : voices) {
                    for (String id : playedId) {
                        if (id.equals(voice.getId())) {
                            // Voices are changed in place and the same list is returned; voices
                            // with no match keep their current played flag rather than being set
                            // to false.
                            voice.setPlayed(true);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return voices;
    }
}
