/*
 * Holds the fixed composable content for a translation warning bottom sheet. Each of the four
 * points has its own icon, title and description slot, and warningPoints combines them in a
 * ColumnScope as list items in order 1 to 4. The last two lambdas are the cancel and
 * acknowledgement button contents, which run in a RowScope. Every lambda is a val of a singleton
 * object, so each is created once and the same instance is passed on every recomposition. Text,
 * icons and colors come from resources and the theme when composed, so they follow the current
 * locale and color scheme; no slot holds state.
 */
package com.qualario.essentials.translation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

/**
 * Internal, so only this module can read these slots.
 */
internal object ComposableSingletons_TranslationWarningBottomSheetKt {
  /**
   * Leading icon for point 1, used by warningPoints. The icon has a null contentDescription
   * because the title next to it already names the point. All four point icons use 22dp and the
   * primary tint, so a change to one should be made to all of them.
   */
  val point1Icon: @Composable() () -> Unit = { -> 
    Icon(painter = painterResource(R.drawable.rounded_check_24), contentDescription = null, modifier = Modifier
    .size(22.dp), tint = MaterialTheme.colorScheme.primary)
  }
  
  /**
   * Supporting text for point 1. It uses onSurfaceVariant and bodySmall so it reads as secondary
   * to the title above it.
   */
  val point1Description: @Composable() () -> Unit = { -> 
    Text(text = stringResource(R.string.translation_warning_point1_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  }
  
  /**
   * Headline for point 1. It is SemiBold bodyMedium, one step above the bodySmall description.
   */
  val point1Title: @Composable() () -> Unit = { -> 
    Text(text = stringResource(R.string.translation_warning_point1_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
  }
  
  /**
   * Point 2 has the same layout as point 1, with its own drawable.
   */
  val point2Icon: @Composable() () -> Unit = { -> 
    Icon(painter = painterResource(R.drawable.rounded_edit_24), contentDescription = null, modifier = Modifier
    .size(22.dp), tint = MaterialTheme.colorScheme.primary)
  }
  
  val point2Description: @Composable() () -> Unit = { -> 
    Text(text = stringResource(R.string.translation_warning_point2_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  }
  
  val point2Title: @Composable() () -> Unit = { -> 
    Text(text = stringResource(R.string.translation_warning_point2_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
  }
  
  /**
   * Point 3 tints its drawable with the primary color like the other points, so the drawable's own
   * colors are replaced.
   */
  val point3Icon: @Composable() () -> Unit = { -> 
    Icon(painter = painterResource(R.drawable.brand_github), contentDescription = null, modifier = Modifier
    .size(22.dp), tint = MaterialTheme.colorScheme.primary)
  }
  
  val point3Description: @Composable() () -> Unit = { -> 
    Text(text = stringResource(R.string.translation_warning_point3_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  }
  
  val point3Title: @Composable() () -> Unit = { -> 
    Text(text = stringResource(R.string.translation_warning_point3_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
  }
  
  /**
   * Leading icon for point 4, the last item warningPoints emits.
   */
  val point4Icon: @Composable() () -> Unit = { -> 
    Icon(painter = painterResource(R.drawable.rounded_code_24), contentDescription = null, modifier = Modifier
    .size(22.dp), tint = MaterialTheme.colorScheme.primary)
  }
  
  val point4Description: @Composable() () -> Unit = { -> 
    Text(text = stringResource(R.string.translation_warning_point4_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  }
  
  val point4Title: @Composable() () -> Unit = { -> 
    Text(text = stringResource(R.string.translation_warning_point4_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
  }
  
  // The four warning points, each as a rounded list item
  val warningPoints: @Composable() ColumnScope.() -> Unit = { -> 
    ListItem(headlineContent = ComposableSingletons_TranslationWarningBottomSheetKt.point1Title, modifier = Modifier
      .clip(MaterialTheme.shapes.extraSmall)
      .background(color = MaterialTheme.colorScheme.surfaceBright), leadingContent = ComposableSingletons_TranslationWarningBottomSheetKt.point1Icon, supportingContent = ComposableSingletons_TranslationWarningBottomSheetKt.point1Description)
    ListItem(headlineContent = ComposableSingletons_TranslationWarningBottomSheetKt.point2Title, modifier = Modifier
      .clip(MaterialTheme.shapes.extraSmall)
      .background(color = MaterialTheme.colorScheme.surfaceBright), leadingContent = ComposableSingletons_TranslationWarningBottomSheetKt.point2Icon, supportingContent = ComposableSingletons_TranslationWarningBottomSheetKt.point2Description)
    ListItem(headlineContent = ComposableSingletons_TranslationWarningBottomSheetKt.point3Title, modifier = Modifier
      .clip(MaterialTheme.shapes.extraSmall)
      .background(color = MaterialTheme.colorScheme.surfaceBright), leadingContent = ComposableSingletons_TranslationWarningBottomSheetKt.point3Icon, supportingContent = ComposableSingletons_TranslationWarningBottomSheetKt.point3Description)
    ListItem(headlineContent = ComposableSingletons_TranslationWarningBottomSheetKt.point4Title, modifier = Modifier
      .clip(MaterialTheme.shapes.extraSmall)
      .background(color = MaterialTheme.colorScheme.surfaceBright), leadingContent = ComposableSingletons_TranslationWarningBottomSheetKt.point4Icon, supportingContent = ComposableSingletons_TranslationWarningBottomSheetKt.point4Description)
  }
  
  /**
   * Cancel button label. It is text only, with no icon, unlike the acknowledgement button.
   */
  val cancelButtonContent: @Composable() RowScope.() -> Unit = { -> 
    Text(text = stringResource(R.string.action_cancel))
  }
  
  /**
   * Acknowledgement button content, laid out in a row: the check icon, a 6dp horizontal gap
   * (Spacer width, because a row lays out horizontally), then the label. The icon has a null
   * contentDescription because the text already labels the button. It reuses the check drawable
   * from point 1.
   */
  val understandButtonContent: @Composable() RowScope.() -> Unit = { -> 
    Icon(painter = painterResource(R.drawable.rounded_check_24), contentDescription = null)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = stringResource(R.string.action_i_understand))
  }
}
