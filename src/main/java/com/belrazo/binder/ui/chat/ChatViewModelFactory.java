/*
 * Supplies a prebuilt ChatViewModel2 to ViewModelProvider, or lets NewInstanceFactory build one
 * when none was given.
 */
package com.belrazo.binder.ui.chat;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ChatViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private ChatViewModel2 viewModel;

    public ChatViewModelFactory(ChatViewModel2 model) {
        viewModel = model;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The unchecked cast ignores modelClass, so the requested class must be one ChatViewModel2
        // can be assigned to.
        return viewModel != null ? (T) viewModel : super.create(modelClass);
    }
}
