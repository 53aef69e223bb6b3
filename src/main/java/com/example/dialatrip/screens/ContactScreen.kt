/*
 * Draws a dark help-and-support page in Jetpack Compose: a fixed header with a back button and a
 * centred title, above a vertically scrolling stack of bordered cards. ContactScreen holds the
 * context, the scroll state and a coroutine scope. It defines two local helpers that hand email
 * and WhatsApp contact off to external apps through intents. The private composables below only
 * lay out cards, rows and text, and they receive either those helpers or the caller's lambdas as
 * click handlers. All navigation (back, My Trips, terms and privacy) is left to the lambdas passed
 * in. When an external activity cannot be started, the error is logged instead of escaping.
 */
package com.example.dialatrip.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dialatrip.ErrorLoggerApi
import com.example.dialatrip.R
import kotlinx.coroutines.launch

/**
 * Shared ARGB palette, all with full alpha, used by every composable in this file.
 */
private val ContactBg = Color(0xFF10141C)
private val ContactCard = Color(0xFF1A1E28)
private val ContactCardSoft = Color(0xFF222735)
private val ContactBlue = Color(0xFF3AA0FF)
private val ContactWhite = Color(0xFFFFFFFF)
private val ContactMuted = Color(0xFFB8C0D4)
private val ContactBorder = Color(0xFF2B3852)

/**
 * The same constant is shown as the visible text and used to build the mailto URI, so editing it
 * changes both.
 */
private const val SUPPORT_EMAIL = "help@support.example"
/**
 * The display text and the link below are separate constants, so changing the number means editing
 * both.
 */
private const val SUPPORT_WHATSAPP_DISPLAY = "+00 00 000 0000"

private const val SUPPORT_WHATSAPP_LINK = "https://wa.me/00000000000"

/**
 * The terms and privacy callbacks default to no-ops, so a caller that omits them gets rows that
 * still respond to taps but do nothing.
 */
@Composable
fun ContactScreen(
    onBack: () -> Unit,
    onOpenMyTrips: () -> Unit,
    onOpenTerms: () -> Unit = {},
    onOpenPrivacy: () -> Unit = {}
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // Log calls launched here are tied to this composition and are cancelled if the screen leaves
    // it.
    val scope = rememberCoroutineScope()

    // Sends the system back gesture to the same onBack as the header button, so both back paths
    // behave identically while this screen is composed.
    BackHandler { onBack() }

    // ACTION_SENDTO with a mailto URI matches only apps that handle that scheme. If none is
    // installed, startActivity throws. runCatching turns that into a failure, and the failure logs
    // the exception message, or the class's simple name when the message is null.
    fun openEmail() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:$SUPPORT_EMAIL")
        }
        runCatching { context.startActivity(intent) }
            .onFailure {
                scope.launch {
                    ErrorLoggerApi.logError(
                        "ContactScreen",
                        "open_support_email",
                        it.message ?: it.javaClass.simpleName
                    )
                }
            }
    }

    fun openWhatsApp() {
        // ACTION_VIEW on an https URL lets any installed app that handles the link receive it.
        // Failures are logged the same way as for email, with a different event name.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_WHATSAPP_LINK))
        runCatching { context.startActivity(intent) }
            .onFailure {
                scope.launch {
                    ErrorLoggerApi.logError(
                        "ContactScreen",
                        "open_support_whatsapp",
                        it.message ?: it.javaClass.simpleName
                    )
                }
            }
    }

    // The outer Box paints the background across the whole screen. The Column then stacks the
    // non-scrolling header above the scrolling content, so the back button stays visible while the
    // cards scroll.
    Box(modifier = Modifier.fillMaxSize().background(ContactBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // ROW 1: Back button + centered title
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Back icon button
                FilledIconButton(
                    onClick = onBack,
                    modifier = Modifier.size(42.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = ContactCardSoft,
                        contentColor = ContactWhite
                    )
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }

                // The title is aligned to the Box's centre while the button sits at TopStart. The
                // title is therefore centred across the full width, whatever the button's size.
                Text(
                    text = "Help & Support",
                    color = ContactWhite,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            // Scrollable content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                HelpCard {
                }

                // SUPPORT & ASSISTANCE
                HelpCard {
                    HelpTitle("Support & Assistance")
                    // Both items take weight(1f), so they split the row's width equally after the
                    // 10dp gap. Long text wraps to two lines, then ellipsizes.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        SupportInfoItem(
                            iconRes = R.drawable.ic_email,
                            contentDescription = "Email support",
                            text = SUPPORT_EMAIL,
                            onIconClick = ::openEmail,
                            modifier = Modifier.weight(1f)
                        )
                        SupportInfoItem(
                            iconRes = R.drawable.ic_whatsapp,
                            contentDescription = "WhatsApp support",
                            text = SUPPORT_WHATSAPP_DISPLAY,
                            onIconClick = ::openWhatsApp,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // TRIP ISSUES
                HelpCard {
                    HelpTitle("Trip Issues")
                    // The double newline renders as a blank line between the two paragraphs.
                    HelpBody(
                        "Most trip history and trip details can be found in My Trips.\n\n" +
                                "For trip-related issues, include the trip date, pickup, destination and a short description of the issue."
                    )
                    Spacer(Modifier.height(4.dp))
                    // The button only calls the caller's lambda; opening My Trips is the caller's
                    // job.
                    Button(
                        onClick = onOpenMyTrips,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ContactBlue,
                            contentColor = ContactWhite
                        )
                    ) {
                        Text("Open My Trips")
                    }
                }

                HelpCard {
                }
                HelpCard {
                }
                HelpCard {
                }

                // LEGAL
                HelpCard {
                    HelpTitle("Legal")
                    LegalRow("Terms & Conditions", onOpenTerms)
                    LegalRow("Privacy Policy", onOpenPrivacy)
                }

                // Gap below the last card is 4dp of card margin plus 10dp of column spacing plus
                // this 12dp, which comes to 26dp.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Wraps caller content in a rounded, outlined card. Padding is applied before the border, so the
 * outline sits inside the 12dp side margins. It uses the same 20dp shape as the card, so it
 * follows the rounded corners. The content runs in ColumnScope, so callers can use column
 * modifiers. Children are spaced 8dp apart inside 14dp of padding.
 */
@Composable
private fun HelpCard(
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .border(1.dp, ContactBorder, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = ContactCard)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}

/**
 * Only the 22dp icon carries the click handler; the text beside it does not react to taps. The
 * text takes weight(1f), so it fills whatever width remains after the icon and the 7dp gap.
 */
@Composable
private fun SupportInfoItem(
    iconRes: Int,
    contentDescription: String,
    text: String,
    onIconClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = contentDescription,
            modifier = Modifier
                .size(22.dp)
                .clickable(onClick = onIconClick)
        )
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = ContactWhite,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Background and border share the 14dp shape. Because clickable comes before padding, the whole
 * row, padding included, is the tap target. The label's weight(1f) pushes the chevron to the right
 * edge.
 */
@Composable
private fun LegalRow(
    text: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ContactCardSoft, RoundedCornerShape(14.dp))
            .border(1.dp, ContactBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = text,
            color = ContactWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = "›",
            color = ContactMuted,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Section heading in the accent blue, used at the top of each filled card.
 */
@Composable
private fun HelpTitle(text: String) {
    Text(
        text = text,
        color = ContactBlue,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The 19sp line height on 13sp text spaces out multi-line paragraphs such as the trip-issues
 * guidance.
 */
@Composable
private fun HelpBody(text: String) {
    Text(
        text = text,
        color = ContactWhite,
        fontSize = 13.sp,
        lineHeight = 19.sp
    )
}
