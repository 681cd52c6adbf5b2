/*
 * Holds one inbox conversation: its participants' inbox user ids, subject, latest-message snippet
 * and content type, unread flag and last activity time, and converts it between a Cursor row and
 * ContentValues. The Cursor constructor and toContentValues use the same ten column names, so a
 * written conversation reads back field for field. The display getters turn missing text into
 * empty strings so views can show them without null checks.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.ColumnUtils;

public class Conversation {

    private String accountId;
    private long activityDateMillis;
    private String conversationId;
    private boolean hasUnread;
    private String latestMessageContentType;
    private String patientInboxUserId;
    private String pharmacistInboxUserId;
    private String profileId;
    private String snippet;
    private String subject;

    /**
     * A new conversation starts out unread; activityDateMillis stays 0 until set.
     */
    public Conversation() {
        hasUnread = true;
    }

    public Conversation(Cursor cursor) {
        this.accountId = ColumnUtils.getString(cursor, "AccountId");
        this.conversationId = ColumnUtils.getString(cursor, "ConversationId");
        this.profileId = ColumnUtils.getString(cursor, "ProfileId");
        this.patientInboxUserId = ColumnUtils.getString(cursor, "PatientInboxUserId");
        this.pharmacistInboxUserId = ColumnUtils.getString(cursor, "PharmacistInboxUserId");
        this.subject = ColumnUtils.getString(cursor, "Subject");
        this.snippet = ColumnUtils.getString(cursor, "Snippet");
        this.latestMessageContentType = ColumnUtils.getString(cursor, "LatestMessageContentType");
        this.hasUnread = ColumnUtils.getBoolean(cursor, "HasUnreadMessages");
        this.activityDateMillis = ColumnUtils.getLong(cursor, "ActivityDateMillis");
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getLatestMessageContentType() {
        return latestMessageContentType;
    }

    public String getProfileId() {
        return profileId;
    }

    /**
     * Formats activityDateMillis through CommonUtils.formatRelativeTime and returns an empty
     * string, never null, when that gives nothing.
     */
    public String getActivityDateText(Context context) {
        String text = CommonUtils.formatRelativeTime(context, activityDateMillis, false);
        return TextUtils.isEmpty(text) ? "" : text;
    }

    public String getSnippetText() {
        return TextUtils.isEmpty(snippet) ? "" : snippet;
    }

    public String getSubjectText() {
        return TextUtils.isEmpty(subject) ? "" : subject;
    }

    /**
     * Reads the same flag that the no-argument constructor sets to true and the Cursor constructor
     * loads from HasUnreadMessages.
     */
    public boolean isUnread() {
        return hasUnread;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setActivityDateMillis(long activityDateMillis) {
        this.activityDateMillis = activityDateMillis;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setUnread(boolean hasUnread) {
        this.hasUnread = hasUnread;
    }

    public void setLatestMessageContentType(String latestMessageContentType) {
        this.latestMessageContentType = latestMessageContentType;
    }

    public void setPatientInboxUserId(String patientInboxUserId) {
        this.patientInboxUserId = patientInboxUserId;
    }

    public void setPharmacistInboxUserId(String pharmacistInboxUserId) {
        this.pharmacistInboxUserId = pharmacistInboxUserId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Writes every field, the unread flag as a boolean and the activity time as a long, under keys
     * matching the names the Cursor constructor reads; null ids and texts are put as they are.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("AccountId", accountId);
        cv.put("ConversationId", conversationId);
        cv.put("ProfileId", profileId);
        cv.put("PatientInboxUserId", patientInboxUserId);
        cv.put("PharmacistInboxUserId", pharmacistInboxUserId);
        cv.put("Subject", subject);
        cv.put("Snippet", snippet);
        cv.put("LatestMessageContentType", latestMessageContentType);
        cv.put("HasUnreadMessages", hasUnread);
        cv.put("ActivityDateMillis", activityDateMillis);
        return cv;
    }
}
