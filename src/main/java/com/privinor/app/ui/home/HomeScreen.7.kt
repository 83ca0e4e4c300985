package com.privinor.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.privinor.app.ui.Route
import com.privinor.app.ui.theme.CarLinkDimens
import com.privinor.app.ui.theme.WidthClass
import com.privinor.app.ui.theme.WindowLayout

// Content of the home stage's atmosphere: the top bar above a stage that places
// the hero text, the status list or strip, and the dial.
@Composable
fun BoxScope.homeStageAtmosphere(
  onPhones: () -> Unit,
  actions: HomeActions,
  layout: WindowLayout,
  dimens: CarLinkDimens,
  onNetwork: () -> Unit,
  car: Boolean,
  mode: HomeMode,
  ui: HomeUi,
  spotDelegate: MutableState<DialSpot>,
) {
  // Safe-drawing insets keep the bar and stage clear of system bars and cutouts.
  Column(Modifier
    .fillMaxSize()
    .windowInsetsPadding(WindowInsets.safeDrawing), Arrangement.Top, Alignment.Start) {
    TopBar(onPhones, { actions.navigate(Route.SETTINGS) })
    // weight(1f) gives the stage the height left below the top bar, so the landscape check
    // compares against that height rather than the full window.
    BoxWithConstraints(Modifier
      .fillMaxWidth()
      .weight(1f)) {
      // Landscape only when the stage is wider than tall AND the window is at
      // least MEDIUM wide.
      val landscape = maxWidth > maxHeight && layout.width >= WidthClass.MEDIUM

      // Compact windows get the narrower margin and the row-style status list.
      val compact = layout.width == WidthClass.COMPACT
      val margin = if (compact) dimens.compactMargin else dimens.screenMargin

      // Tap handlers for the status slots.
      val tapsRef = remember(actions) { actions::openLinkStatus }
      // tapsRef is keyed on actions, so the bound reference changes only when actions does.
      val taps = StatusTaps(tapsRef, onNetwork, onPhones)
      val gutter = if (car) dimens.gutter else (2 * dimens.targetGap)
      // Car layouts widen the hero gutter by half again.
      val heroFilledGutter = if (car) dimens.gutter * 1.5f else dimens.gutter
      val stepGap = 2 * dimens.gutter
      HomeStage(Modifier.fillMaxSize()
        .padding(start = margin, end = margin, bottom = gutter),
        landscape, heroFilledGutter, stepGap,
        if (car) 300.dp else 176.dp,
        if (car) 560.dp else 520.dp,
        { dense, showSteps ->
          HeroText(mode, ui, actions, dense, showSteps, !landscape)
        },
        {
          val items = statusItems(mode, ui, taps)
          if (compact) StatusRows(items) else StatusPanel(items)
        },
        {
          StatusStrip(statusItems(mode, ui, taps))
        },
        {
          // The dial reports its centre (as a fraction of the root size) and its
          // radius into the spot state.
          val onDialMeasured = remember { { c: LayoutCoordinates ->
            val containerW = c.findRootCoordinates().size.width.toFloat()
            val containerH = c.findRootCoordinates().size.height.toFloat()
            // A transient zero-size coordinate would make these ratios
            // Infinity/NaN — guard so a bad measure never NaN's the layout.
            val hasSize = (containerW > 0 && containerH > 0)
            if (hasSize) {
              // Centre in root pixels divided by root size gives a fraction; a centre at (540,
              // 1200) in a 1080×2400 root becomes (0.5, 0.5). The radius stays in pixels, half the
              // dial's width.
              val dialCenterInContainer = c.localToRoot(Offset(c.size.width / 2f, c.size.height / 2f))
              val next = DialSpot(
                Offset(
                  dialCenterInContainer.x / containerW,
                  dialCenterInContainer.y / containerH
                ),
                c.size.width / 2f
              )
              // Writes only when the spot changed, so repeated position callbacks with the same
              // measurement don't invalidate readers of the spot state.
              if (next != spotDelegate.value) spotDelegate.value = next
            }
          }}

          // The callback is remembered so the modifier receives the same lambda on every
          // recomposition.
          HomeDial(mode, ui, Modifier.onGloballyPositioned(onDialMeasured))
        }
      )
    }
  }
}
