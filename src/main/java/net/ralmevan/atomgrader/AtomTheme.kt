/*
 * Provides the app's dark Compose look: a palette and theme, a full-screen backdrop, drawn symbols
 * and the building blocks that screens are assembled from. AtomTheme supplies the color scheme and
 * white content color that the other composables expect to sit under. A screen is built as
 * AtomPage (a scrolling Column) or AtomList (a LazyColumn); each puts an AtomToolbar with a back
 * button above an AtomTitle and then the caller's content. That content is usually AtomSection
 * panels holding AtomRow entries split by AtomDivider, plus AtomAction buttons. Toolbar, row and
 * action icons are painted by AtomMark on a 24-unit grid, not loaded as image assets.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val AtomTint = Color(0xFF14E0AD)
val AtomMuted = Color(0xFFA1A1A8)
private val AtomBase = Color(0xFF010607)
internal val AtomBar = Color(0xFF031416)
private val AtomPanel = Color(0xFF1C1C1E)
/**
 * Shared by section panels and primary actions, so both get the same corner radius.
 */
private val PanelShape = RoundedCornerShape(27.dp)

/**
 * Wraps content in a dark Material 3 theme built from the palette above. The content-color
 * provider sits inside MaterialTheme's content, so its white value is what Text and icons read by
 * default rather than the scheme's own on-colors.
 */
@Composable
fun AtomTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AtomTint,
            background = AtomBase,
            surface = AtomPanel
        ),
        content = {
            CompositionLocalProvider(LocalContentColor provides Color.White, content = content)
        }
    )
}

/**
 * Fills the screen and stacks the caller's content on top of an optional decorative layer. With
 * withImage false, the image and scrim are skipped and the base is plain black.
 */
@Composable
fun AtomBackdrop(withImage: Boolean = true, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (withImage) AtomBase else Color.Black),
        contentAlignment = Alignment.TopStart,
        content = {
            if (withImage) {
                // Decorative only, so the null description keeps it out of accessibility; Crop
                // fills the box at any aspect ratio, and the low alpha lets the base color show
                // through.
                Image(
                    painter = painterResource(R.drawable.atom_background),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                    alpha = 0.34f
                )
                // A vertical scrim drawn over the image and under the content, darker at the top
                // and bottom edges than in the middle.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.Black.copy(alpha = 0.30f),
                                    Color(0xFF001715).copy(alpha = 0.18f),
                                    Color.Black.copy(alpha = 0.42f)
                                )
                            )
                        )
                )
            }
            content()
        }
    )
}

/**
 * Has no default modifier, so every caller must size it; the toolbar gives it 48dp, and Fit keeps
 * the whole drawable visible within that.
 */
@Composable
fun AtomLogo(modifier: Modifier) {
    Image(
        painter = painterResource(R.drawable.atom_brand),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}

/**
 * Paints one AtomSymbol in the given tint using only Canvas primitives, so symbols scale with the
 * modifier's size and follow the layout direction.
 */
@Composable
fun AtomMark(symbol: AtomSymbol, tint: Color, modifier: Modifier = Modifier.size(24.dp)) {
    val isRight = LocalLayoutDirection.current == LayoutDirection.Rtl
    Canvas(modifier = modifier) {
        // Symbols are laid out on a 24x24 grid scaled to the canvas.
        val u = size.minDimension / 24f
        fun p(x: Float, y: Float) = Offset(x * u, y * u)
        fun segment(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(tint, p(x1, y1), p(x2, y2), strokeWidth = 2f * u, cap = StrokeCap.Round)
        }
        fun roundedBox(x: Float, y: Float, width: Float, height: Float, radius: Float, stroke: Boolean = false) {
            drawRoundRect(
                color = tint,
                topLeft = p(x, y),
                size = Size(width * u, height * u),
                cornerRadius = CornerRadius(radius * u),
                style = if (stroke) Stroke(width = 1.8f * u) else Fill
            )
        }
        when (symbol) {
            AtomSymbol.Account -> {
                drawCircle(tint, radius = 10f * u, center = p(12f, 12f), style = Stroke(width = 2f * u))
                drawCircle(tint, radius = 3.3f * u, center = p(12f, 9f))
                drawOval(tint, topLeft = p(6f, 14f), size = Size(12f * u, 7f * u))
            }
            AtomSymbol.Folder -> {
                roundedBox(1f, 5f, 9f, 6f, 2f)
                roundedBox(1f, 7f, 22f, 14f, 2.5f)
                // Drawn in the panel color, not the tint, so this stripe reads as a gap in the
                // folder only when the icon sits on an AtomPanel surface.
                drawLine(AtomPanel, p(3f, 10f), p(21f, 10f), strokeWidth = 1.6f * u, cap = StrokeCap.Butt)
            }
            AtomSymbol.Back, AtomSymbol.Forward -> {
                // The tip points left for Back in LTR and for Forward in RTL.
                val forward = symbol == AtomSymbol.Forward
                // Forward in LTR makes forward differ from isRight, giving mirrored = 9 and point
                // = 15, so the chevron runs from (9,6) to (15,12) to (9,18) with its tip on the
                // right.
                val mirrored = if (forward == isRight) 15f else 9f
                val point = if (forward == isRight) 9f else 15f
                segment(mirrored, 6f, point, 12f)
                segment(point, 12f, mirrored, 18f)
            }
            AtomSymbol.Add -> {
                // With no center given, the disc is centered on the canvas; the plus drawn on it
                // uses a fixed green whatever the tint.
                drawCircle(tint, radius = 10f * u)
                drawLine(Color(0xFF29CD55), p(8f, 12f), p(16f, 12f), strokeWidth = 2f * u, cap = StrokeCap.Round)
                drawLine(Color(0xFF29CD55), p(12f, 8f), p(12f, 16f), strokeWidth = 2f * u, cap = StrokeCap.Round)
            }
            AtomSymbol.Scan -> {
                // Four corner brackets, each drawn as two 5-unit segments meeting at a corner of
                // the grid.
                segment(2f, 7f, 2f, 2f); segment(2f, 2f, 7f, 2f)
                segment(17f, 2f, 22f, 2f); segment(22f, 2f, 22f, 7f)
                segment(2f, 17f, 2f, 22f); segment(2f, 22f, 7f, 22f)
                segment(17f, 22f, 22f, 22f); segment(22f, 22f, 22f, 17f)
            }
            AtomSymbol.Mail -> {
                roundedBox(2f, 5f, 20f, 14f, 2f, stroke = true)
                segment(3f, 7f, 12f, 14f); segment(12f, 14f, 21f, 7f)
            }
            AtomSymbol.Document -> {
                roundedBox(5f, 2f, 14f, 20f, 2f, stroke = true)
                segment(9f, 9f, 15f, 9f); segment(9f, 13f, 15f, 13f); segment(9f, 17f, 13f, 17f)
            }
            AtomSymbol.Print -> {
                roundedBox(5f, 2f, 14f, 6f, 2f, stroke = true)
                roundedBox(2f, 7f, 20f, 11f, 2f, stroke = true)
                roundedBox(6f, 13f, 12f, 8f, 1f)
            }
        }
    }
}

/**
 * The leading slot shows a back button if onBack is set, else an account button if onAccount is
 * set, else empty space; back wins when both are passed.
 */
@Composable
fun AtomToolbar(title: String = "", onBack: (() -> Unit)? = null, onAccount: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AtomBar)
            .heightIn(min = 66.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onBack != null) {
            // The semantics modifier gives the icon-only button a spoken label from a string
            // resource, since AtomMark itself has no description.
            val text = stringResource(R.string.ui_2f8006e3915c)
            IconButton(onBack, content = { AtomMark(AtomSymbol.Back, Color.White) }, modifier = Modifier.semantics { contentDescription = text })
        } else if (onAccount != null) {
            val text = stringResource(R.string.atom_account)
            IconButton(onAccount, content = { AtomMark(AtomSymbol.Account, Color.White) }, modifier = Modifier.semantics { contentDescription = text })
        } else {
            // Matches the 48dp logo on the far end, so the weighted title stays centered even with
            // no button.
            Spacer(Modifier.width(48.dp))
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        AtomLogo(Modifier.size(48.dp))
    }
}

/**
 * Passes only onBack to the toolbar, so pages never show the account button or a toolbar title;
 * the title appears instead as the first item of the scrolling column.
 */
@Composable
fun AtomPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column {
        AtomToolbar(onBack = onBack)
        // verticalScroll comes before padding, so the 16dp inset scrolls with the content instead
        // of staying fixed around it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = {
                AtomTitle(title)
                content()
            }
        )
    }
}

@Composable
fun AtomTitle(title: String) {
    Text(title, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 41.sp)
}

/**
 * The panel is clipped before its background is drawn, so the fill and any clickable rows inside
 * get the rounded corners.
 */
@Composable
fun AtomSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, modifier = Modifier.padding(horizontal = 16.dp), color = AtomMuted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(PanelShape)
                .background(AtomPanel),
            content = content
        )
    }
}

@Composable
fun AtomDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        color = Color(0xFF373739)
    )
}

/**
 * Renders one list entry; only a non-null onClick makes it clickable and adds the trailing
 * chevron, so plain rows carry no tap affordance.
 */
@Composable
fun AtomRow(
    title: String,
    subtitle: String? = null,
    trailing: String? = null,
    symbol: AtomSymbol? = null,
    tint: Color = Color.White,
    badge: String? = null,
    warning: String? = null,
    onClick: (() -> Unit)? = null
) {
    // clickable is applied before heightIn and padding, so the whole padded row, not just its
    // text, receives taps and shows the ripple.
    val modifier = Modifier
        .fillMaxWidth()
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .heightIn(min = 54.dp)
        .padding(horizontal = 16.dp, vertical = 9.dp)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (symbol != null) {
            // The leading symbol is always tinted AtomTint; the tint parameter only colors the
            // title and badge.
            AtomMark(symbol, AtomTint)
        }
        // Weight 1 lets the text column take the remaining width, pushing trailing text and the
        // chevron to the end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Text(title, color = tint, fontSize = 17.sp)
                if (badge != null) {
                    Text(badge, color = tint, fontSize = 17.sp)
                }
            }
            if (subtitle != null) Text(subtitle, color = AtomMuted, fontSize = 15.sp)
            if (warning != null) Text(warning, color = AtomTint, fontSize = 14.sp)
        }
        if (trailing != null) Text(trailing, color = AtomMuted, fontSize = 14.sp)
        if (onClick != null) AtomMark(AtomSymbol.Forward, Color(0xFF84848A), modifier = Modifier.size(16.dp))
    }
}

/**
 * A full-width button; primary gets a cyan-to-green gradient in the panel shape, otherwise a pill
 * shape with a single green.
 */
@Composable
fun AtomAction(title: String, symbol: AtomSymbol, primary: Boolean = false, onClick: () -> Unit) {
    val background =
        if (primary) Brush.horizontalGradient(listOf(Color(0xFF02C9DA), Color(0xFF25A849)))
        else Brush.horizontalGradient(listOf(Color(0xFF29CD55), Color(0xFF29CD55)))
    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(if (primary) PanelShape else RoundedCornerShape(50))
            .background(background)
            .clickable(onClick = onClick)
            .heightIn(min = 62.dp)
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AtomMark(symbol, Color.White)
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The lazy counterpart of AtomPage for long lists; spacing is in dp units, so the default 12 gives
 * 12dp between items.
 */
@Composable
fun AtomList(title: String, onBack: () -> Unit, spacing: Int = 12, content: LazyListScope.() -> Unit) {
    Column {
        AtomToolbar(onBack = onBack)
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(spacing.dp),
            content = {
                item { AtomTitle(title) }
                content()
            }
        )
    }
}
