package app.model2;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import android.text.TextUtils;

import java.util.Objects;
import java.util.UUID;

import app.interactor.ResultCallback;

public class BinderElement extends BaseObject {

    private User creator;

    /**
     * Static, so all needed state arrives through the arguments, and a null callback simply drops
     * the response. Success can deliver null when data, properties or resource_path is absent. Any
     * other status goes to onError.
     */
    private static void onResourcePathResult(ResultCallback<String> resultCallback, Response response, String rid) {
        if (resultCallback == null) {
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData responseData = response.getData();
            String resourcePath = null;
            if (responseData != null) {
                ResponseData propertyData = responseData.getData("properties");
                if (propertyData != null) {
                    resourcePath = propertyData.getString("resource_path");
                }
            }
            resultCallback.onCompleted(resourcePath);
        } else {
            resultCallback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    public void fetchResourcePath(String resourceName, ResultCallback<String> resultCallback) {
        // A null or empty name returns at once. No request is sent and the callback is never
        // invoked.
        if (TextUtils.isEmpty(resourceName)) {
            return;
        }
        Request request = new Request("GET_RESOURCE_PATH");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(boardId);
        request.setSession(session);
        request.addParam("resource_name", resourceName);
        serviceClient.send(request, (response, rid) -> onResourcePathResult(resultCallback, response, rid));
    }

    public User getCreator() {
        final String creatorId = super.getStringProperty("creator");
        if (!TextUtils.isEmpty(creatorId)) {
            // Reused while the id is unchanged, replaced when it changes, and cleared when the
            // property is empty.
            if (creator == null || !Objects.equals(creator.getId(), creatorId)) {
                creator = new User(session, creatorId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    /**
     * Returns the ID of the current signature page of this element.
     *
     * @return the current signature page ID
     */
    public String getElementCurrentSignaturePage() {
        return getStringProperty(Keys.ELEMENT_CURRENT_SIGNATURE_PAGE);
    }

    /** The page the element sits on (its current signature page). */
    public String getPageId() {
        return getElementCurrentSignaturePage();
    }

    /**
     * Returns the SVG format description of current signature
     *
     * @return the SVG format description of current signature.
     */
    public String getSvgTag() {
        return super.getStringProperty(Keys.SVG_TAG);
    }

    /**
     * Returns the type of current SVG tag
     *
     * @return the type of current SVG tag.
     */
    public int getSvgTagType() {
        // The stored long is narrowed to int by a cast.
        return (int) super.getLongProperty(Keys.SVG_TAG_TYPE);
    }

    /**
     * Check if the element can be edit or not
     *
     * @return {@code true} if the element can be edit or not, Otherwise, {@code false}
     */
    public boolean isReadonly() {
        return getBooleanProperty(Keys.READONLY);
    }

    /**
     * Returns this {@code BinderElement} as {@code SignatureElement}.
     *
     * @return this {@code BinderElement} as {@code SignatureElement}.
     */
    public SignatureElement toLink() {
        // The link shares only the id and session; no properties are carried over.
        SignatureElement link = new SignatureElement();
        link.setId(getId());
        link.setSession(getSession());
        return link;
    }

    private interface Keys {
        String ELEMENT_CURRENT_SIGNATURE_PAGE = "element_current_signature_page";
        String SVG_TAG = "svg_tag";
        String SVG_TAG_TYPE = "svg_tag_type";
        String READONLY = "readonly";
    }
}
