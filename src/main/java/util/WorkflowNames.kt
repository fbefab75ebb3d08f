package util

import app.model2.Workflow

/** The name a workflow is shown by in messages; "" without a workflow. */
fun getWorkflowName(workflow: Workflow?): String = workflow?.name ?: ""
