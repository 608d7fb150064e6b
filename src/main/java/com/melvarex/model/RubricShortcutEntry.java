package com.melvarex.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Overview row of links to rubric (or category) screens, kept in server order. Each shortcut maps
 * a rubric id to its display name, which is filled once the rubrics are known.
 */
public class RubricShortcutEntry extends OverviewEntry {

  private final Map<String, String> shortcuts = new LinkedHashMap<>();

  public void addShortcut(String rubricId) {
    // The name stays empty until the rubrics are known. Adding an id again keeps its first
    // position.
    shortcuts.put(rubricId, "");
  }

  public Map<String, String> getAllShortcuts() {
    return shortcuts;
  }
}
