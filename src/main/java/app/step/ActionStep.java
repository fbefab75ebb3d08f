package app.step;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.model2.BoardUser;
import app.model2.Transaction;
import app.model2.User;

/**
 * One step of an action being created: who acts (assignee), in which order, in which step group and
 * with which buttons. Sent in the "steps" of CREATE_TRANSACTION (model.ActionData.getStepsJson()),
 * with the keys Transaction.TransactionStep reads back.
 */
public class ActionStep {
    public User assignee;
    public int orderNumber;
    public int stepStatus;
    public String stepGroupId;
    public int type;
    public List<Transaction.Action> actions = new ArrayList<>();

    /** order, status and stepGroupUuid: the names the preview screens use for the fields above. */
    public int getOrder() {
        return orderNumber;
    }

    public void setOrder(int order) {
        this.orderNumber = order;
    }

    public int getStatus() {
        return stepStatus;
    }

    public void setStatus(int status) {
        this.stepStatus = status;
    }

    public int getState() {
        return stepStatus;
    }

    public int getTransactionStepType() {
        return type;
    }

    public void setState(int state) {
        this.stepStatus = state;
    }

    public String getStepGroupUuid() {
        return stepGroupId;
    }

    public void setStepGroupUuid(String uuid) {
        this.stepGroupId = uuid;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("order_number", orderNumber);
        json.put("status", stepStatus);
        json.put("type", type);
        if (stepGroupId != null) {
            json.put("step_group", stepGroupId);
        }
        if (assignee != null) {
            // a team assignee is its group id, anyone else their user id (as StepWrapper.assigneeId)
            String id = assignee instanceof BoardUser ? ((BoardUser) assignee).getTeamIdOrUserId() : assignee.getUserId();
            json.put("assignee", id);
            json.put("user_id", id);
        }
        JSONArray array = new JSONArray();
        for (Transaction.Action action : actions) {
            JSONObject o = new JSONObject();
            o.put("id", action.id);
            o.put("style", action.style);
            o.put("label", action.label);
            o.put("payload", action.payload);
            o.put("feed_msg", action.feedMsg);
            o.put("primary", action.primary);
            o.put("require_comment", action.requireComment);
            o.put("disabled", action.disabled);
            o.put("type", action.type);
            array.put(o);
        }
        json.put("actions", array.toString());
        return json;
    }
}
