/*
 * Holds fixed composable lambdas as vals of one object, so each lambda is created once and the
 * same instance can be reused wherever a content slot takes it. Most of them are group headers
 * that pass a string resource to GroupHeader. The source and updates headers also pass a drawable.
 * The legal notes lambda lays out body texts in a padded column, and two lambdas render
 * AboutContent with previewFacts.
 */
package com.privinor.app.ui.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.settings.GroupHeader
import com.privinor.app.ui.settings.rowPadding

/**
 * Shared composable lambdas used by the About screen: section headers,
 * the credits sheet body, the legal notes and the previews.
 */
internal object ComposableSingletonsAboutScreenKt {
  /**
   * The ColumnScope receiver lets this be passed as column content; it only delegates to
   * CreditsContent.
   */
  internal val creditsContent: @Composable ColumnScope.() -> Unit = {
    CreditsContent()
  }

  /**
   * This header and the updates header also pass an icon, while every later header passes only its
   * title string.
   */
  internal val sourceHeader: @Composable () -> Unit = {
    GroupHeader(
      stringResource(R.string.carlink_about_source),
      icon = R.drawable.carlink_ic_qr_code_2,
    )
  }

  internal val updatesHeader: @Composable () -> Unit = {
    GroupHeader(
      stringResource(R.string.carlink_about_updates),
      icon = R.drawable.carlink_ic_system_update,
    )
  }

  internal val enginesHeader: @Composable () -> Unit = {
    GroupHeader(stringResource(R.string.carlink_about_engines))
  }

  internal val deviceHeader: @Composable () -> Unit = {
    GroupHeader(stringResource(R.string.carlink_about_device))
  }

  internal val openSourceHeader: @Composable () -> Unit = {
    GroupHeader(stringResource(R.string.carlink_about_open_source))
  }

  internal val legalHeader: @Composable () -> Unit = {
    GroupHeader(stringResource(R.string.carlink_about_legal))
  }

  // Legal notes shown inside the legal group.
  internal val legalNotes: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(
          start = rowPadding,
          top = 8.dp,
          end = rowPadding,
          bottom = rowPadding,
        ),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // List order is on-screen order; adding a resource here adds another note with the same
      // style.
      val bodies = listOf(
        R.string.carlink_about_trademarks,
        R.string.carlink_about_not_certified,
        R.string.carlink_about_byd,
      )
      // Each note becomes its own Text, spaced 12.dp apart by the column's arrangement.
      bodies.forEach { res ->
        Text(
          text = stringResource(res),
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
  }

  internal val fullTextsHeader: @Composable () -> Unit = {
    GroupHeader(stringResource(R.string.carlink_about_full_texts))
  }

  /**
   * Renders AboutContent from previewFacts with an empty callback; its body is identical to the
   * next lambda.
   */
  internal val `lambda$822638265`: @Composable () -> Unit = {
    AboutContent(previewFacts, {})
  }

  internal val `lambda$_11144813`: @Composable () -> Unit = {
    AboutContent(previewFacts, {})
  }
}
