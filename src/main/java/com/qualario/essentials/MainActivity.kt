/*
 * The launcher activity. The splash screen stays until the content marks the app ready, then
 * fades out and the window goes edge to edge (SplashEndListener). Its view models are created
 * through the extras producers beside this file, and the screen itself is MainActivityContent.
 */
package com.qualario.essentials

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelLazy
import com.qualario.essentials.viewmodels.AppUpdatesViewModel
import com.qualario.essentials.viewmodels.GitHubAuthViewModel
import com.qualario.essentials.viewmodels.MainViewModel

class MainActivity : ComponentActivity() {

    val viewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory },
        MainViewModelExtrasProducer(null, this)
    )

    val updatesViewModel: AppUpdatesViewModel by ViewModelLazy(
        AppUpdatesViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory },
        AppUpdatesViewModelExtrasProducer(null, this)
    )

    val gitHubAuthViewModel: GitHubAuthViewModel by ViewModelLazy(
        GitHubAuthViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory },
        GitHubAuthViewModelExtrasProducer(null, this)
    )

    /** Keeps the splash screen up until the first content has settled (see markAppReady). */
    var isAppReady: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        splashScreen.setKeepOnScreenCondition { !isAppReady }
        splashScreen.setOnExitAnimationListener { provider ->
            ObjectAnimator.ofFloat(provider.view, View.ALPHA, 1f, 0f).apply {
                duration = 200L
                addListener(SplashEndListener(provider, this@MainActivity))
                start()
            }
        }
        setContent { MainActivityContent(this) }
    }
}
