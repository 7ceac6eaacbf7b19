/*
 * Carries the result of a background user-list lookup to the event thread: a list of display names
 * for a combo box and two user-name strings, each returned unchanged by its getter.
 */
package com.torvodor.viewer.synth.ui;

import java.util.List;

class CommentorListResult {


    List<String> aCommentors;
    String currentLoginUser;
    String anAuthenticatedUserName;

    CommentorListResult(List<String> aCommentors, String currentLoginUser, String anAuthenticatedUserName) {
        this.aCommentors = aCommentors;
        this.anAuthenticatedUserName = anAuthenticatedUserName;
        this.currentLoginUser = currentLoginUser;
    }

    List<String> getaCommentors() {
        return aCommentors;
    }

    String getCurrentLoginUser() {
        return currentLoginUser;
    }

    String getAnAuthenticatedUserName() {
        return anAuthenticatedUserName;
    }
}
