/*
 * Collects a flow of strings and stores each emitted value as the view model's current GitHub
 * token.
 */
package com.qualario.essentials.viewmodels

import kotlinx.coroutines.flow.FlowCollector

class GitHubTokenCollector(private val viewModel: MainViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.gitHubToken.value = value
    }
}
