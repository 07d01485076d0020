/*
 * Copies the scene's stylesheets, then the root's, onto the popup content with duplicates removed
 * and the first occurrence kept.
 */
package com.norvarel.fastremote.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * 将宿主窗口的样式表同步到独立 Popup，避免浮层脱离主题样式。
 */
final class SearchableSelectorPopupStyles {
    private SearchableSelectorPopupStyles() {
    }

    static void copyFrom(Scene scene, Parent popupContent) {
        if (!popupContent.getStyleClass().contains("root")) {
            // Adding "root" lets theme rules written for .root match the popup content.
            popupContent.getStyleClass().add("root");
        }
        ArrayList<String> stylesheets = new ArrayList<>(scene.getStylesheets());
        Parent sceneRoot = scene.getRoot();
        if (sceneRoot != null) {
            stylesheets.addAll(sceneRoot.getStylesheets());
        }
        List<String> effectiveStylesheets = stylesheets.stream().distinct().toList();
        // Skips replacing the list when it is already equal.
        if (!popupContent.getStylesheets().equals(effectiveStylesheets)) {
            popupContent.getStylesheets().setAll(effectiveStylesheets);
        }
        InterfaceFontPolicy.apply(popupContent);
    }
}
