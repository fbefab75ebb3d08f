package variables;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.interactor.ResultCallback;
import app.interactor.WorkflowInteractor;
import app.model2.Board;
import app.model2.WorkflowVariable;
import resource.Resource;

/**
 * View model shared by the workspace variables screens: the workspace (board) whose variables are
 * shown and edited, set by WorkspaceVariablesActivity before its fragments are created.
 */
public class FeedInfo extends ViewModel {
    private Board board;
    private final MutableLiveData<List<WorkflowVariable>> variables = new MutableLiveData<>();
    /** Values typed on the edit page, by variable name. */
    private final Map<String, String> editedValues = new LinkedHashMap<>();
    private final MutableLiveData<Resource<Boolean>> saveStatus = new MutableLiveData<>();

    public void setBoard(Board board) {
        this.board = board;
    }

    public Board getBoard() {
        return board;
    }

    /** The workspace variables of the board's workflow, fetched on the first call. */
    public LiveData<List<WorkflowVariable>> getVariables() {
        if (variables.getValue() == null && board != null && board.getLatestWorkflow() != null) {
            WorkflowInteractor interactor = new WorkflowInteractor();
            interactor.attach(board.getLatestWorkflow(), null, null);
            interactor.retrieveWorkspaceVariables(new ResultCallback<List<WorkflowVariable>>() {
                @Override
                public void onSuccess(List<WorkflowVariable> result) {
                    variables.setValue(result != null ? result : new ArrayList<>());
                }

                @Override
                public void onError(int errorCode, String message) {
                    variables.setValue(new ArrayList<>());
                }
            });
        }
        return variables;
    }

    /** The value shown for a variable: the stored one. */
    public String getValue(WorkflowVariable variable) {
        return variable.getVarStringValue();
    }

    public void setValue(String name, String value) {
        editedValues.put(name, value);
    }

    public LiveData<Resource<Boolean>> getSaveStatus() {
        return saveStatus;
    }

    /** Sends the edited values (UPDATE_WORKFLOW_VARIABLE); saveStatus follows the request. */
    public void save() {
        if (board == null || board.getLatestWorkflow() == null) {
            return;
        }
        saveStatus.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        WorkflowInteractor interactor = new WorkflowInteractor();
        interactor.attach(board.getLatestWorkflow(), null, null);
        interactor.updateWorkspaceVariables(new LinkedHashMap<>(editedValues), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                editedValues.clear();
                variables.setValue(null);
                saveStatus.setValue(new Resource<>(true, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String message) {
                saveStatus.setValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, message));
            }
        });
    }
}
