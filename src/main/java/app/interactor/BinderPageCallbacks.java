/*
 * Static debug hooks, one for each event in BinderPageService.PageEventListener: page updates and
 * deletions, element changes and position comment changes. Each hook writes a single fixed message
 * under one shared tag.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.List;

import app.model2.BinderElement;
import app.model2.PositionComment;

public final class BinderPageCallbacks {

    /**
     * The three page hooks take only the listener, matching the listener's page events, which
     * carry no payload.
     */
    public static void onPageUpdated(BinderPageService.PageEventListener listener) {

        Log.d("OnBinderPageCallback", "onPageUpdated: ");
    }

    public static void onPageDeleted(BinderPageService.PageEventListener listener) {

        Log.d("OnBinderPageCallback", "onPageDeleted: ");
    }

    public static void onPageVectorUpdated(BinderPageService.PageEventListener listener) {

        Log.d("OnBinderPageCallback", "onPageVectorUpdated: ");
    }

    /**
     * The element hooks log the strings onPageElementsCreated, onPageElementsUpdated and
     * onPageElementsDeleted rather than their own method names, so search logs for those strings.
     */
    public static void onElementsCreated(BinderPageService.PageEventListener listener, List<BinderElement> elements) {

        Log.d("OnBinderPageCallback", "onPageElementsCreated: ");
    }

    public static void onElementsUpdated(BinderPageService.PageEventListener listener, List<BinderElement> elements) {

        Log.d("OnBinderPageCallback", "onPageElementsUpdated: ");
    }

    public static void onElementsDeleted(BinderPageService.PageEventListener listener, List<BinderElement> elements) {

        Log.d("OnBinderPageCallback", "onPageElementsDeleted: ");
    }

    /**
     * The position comment hooks log messages that match their method names.
     */
    public static void onPositionCommentsCreated(BinderPageService.PageEventListener listener, List<PositionComment> aggregateComment) {

        Log.d("OnBinderPageCallback", "onPositionCommentsCreated: ");
    }

    public static void onPositionCommentsUpdated(BinderPageService.PageEventListener listener, List<PositionComment> aggregateComment) {

        Log.d("OnBinderPageCallback", "onPositionCommentsUpdated: ");
    }

    public static void onPositionCommentsDeleted(BinderPageService.PageEventListener listener, List<PositionComment> aggregateComment) {

        Log.d("OnBinderPageCallback", "onPositionCommentsDeleted: ");
    }
}
