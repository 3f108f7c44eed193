/*
 * Collects a flow of strings and stores each emitted value as the view model's current workflow
 * token.
 */
package com.qualario.essentials.viewmodels

import kotlinx.coroutines.flow.FlowCollector

class WorkflowTokenCollector(private val viewModel: MainViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.gitHubWorkflowToken.value = value
    }
}
