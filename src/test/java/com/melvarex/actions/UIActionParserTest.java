package com.melvarex.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UIActionParserTest {

    @Test
    public void parsesTypeAndDecodedParameters() {
        UIAction action = UIActionParser.parseUIAction(
                "mozzo://OPEN_ISSUE_VIEW?contentId=1001&action_json=%7B%22START_PAGE%22%3A3%7D&categoryId=c+1");
        assertEquals(UIAction.UIActionType.OPEN_ISSUE_VIEW, action.getActionType());
        assertEquals("1001", action.getParameterValue("contentId"));
        assertEquals("{\"START_PAGE\":3}", action.getParameterValue("action_json"));
        assertEquals("c 1", action.getParameterValue("categoryId"));
        assertNull(action.getParameterValue("rubricId"));

        // A link caught in a web page, with the type in lower case and no parameters.
        assertEquals(UIAction.UIActionType.OPEN_SEARCH_VIEW,
                UIActionParser.parseUIAction("https://api.example/page#mozzo://open_search_view").getActionType());
        // Empty or unknown actions are inert rather than null.
        assertEquals(UIAction.UIActionType.NONE, UIActionParser.parseUIAction("").getActionType());
        assertEquals(UIAction.UIActionType.NONE, UIActionParser.parseUIAction("mozzo://DANCE").getActionType());
    }
}
