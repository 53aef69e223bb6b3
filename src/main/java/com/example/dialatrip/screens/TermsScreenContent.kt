/*
 * Renders a full-screen, dark terms page. TermsScreen draws a fixed header with a back button and
 * a centered title, and below it a scrolling area that hosts TermsScreenContent.
 * TermsScreenContent lays out a fixed run of numbered headings and body paragraphs. Every heading
 * goes through TermsTitle and every body through TermsBody, so each kind of text has one shared
 * style. The header button and the system back gesture both call the same onBack callback from the
 * caller, so what leaving the screen does is decided entirely outside this code. The colours are
 * private top-level constants, visible only within this file.
 */
package com.example.dialatrip.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Page background. In each of these ARGB literals the leading FF is the alpha byte, so all five
 * colours are fully opaque and none blends with what lies behind it.
 */
private val TermsBg = Color(0xFF10141C)
/**
 * Used only as the back button's container colour.
 */
private val TermsCardSoft = Color(0xFF222735)
/**
 * Heading colour. TermsTitle is its only user, so changing it restyles every section heading at
 * once.
 */
private val TermsBlue = Color(0xFF3AA0FF)
/**
 * Shared by the back arrow, the header title and every body paragraph, so changing it affects all
 * three together.
 */
private val TermsWhite = Color(0xFFFFFFFF)
/**
 * Applied only to the effective-date line at the top of the content.
 */
private val TermsMuted = Color(0xFFB8C0D4)

/**
 * Full-screen host for the terms text. Its only state is the remembered scroll position. onBack
 * can be reached by two routes, the header button and the system back handler, and each press of
 * either one produces a single call.
 */
@Composable
fun TermsScreen(onBack: () -> Unit) {
    // Intercepts system back while this composable is in the composition and routes it to onBack.
    // The screen is then dismissed the same way whether the user taps the header arrow or uses
    // system back. Without it, the event would go to the next enabled callback registered with the
    // back dispatcher.
    BackHandler { onBack() }

    // The outer Box only paints the background over all the space it is given. The Column inside
    // does the actual layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TermsBg)
    ) {
        // A Column measures its children in order. The header Box takes its natural height first,
        // and the scroll Box below receives only the height that remains, even though it asks for
        // fillMaxSize. That keeps the header fixed while the terms scroll underneath it.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header area. statusBarsPadding comes before the 12dp/10dp padding, so the status-bar
            // inset is reserved first and the visual padding sits below it. Without the inset, the
            // button and title would draw under the status bar when the app draws edge to edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                // The button takes the Box's default top-start position. With its fixed 42dp size,
                // the header's content height is 42 + 10 + 10 = 62dp plus the status-bar inset,
                // unless a large font scale makes the title taller than the button.
                FilledIconButton(
                    onClick = onBack,
                    modifier = Modifier.size(42.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = TermsCardSoft,
                        contentColor = TermsWhite
                    )
                ) {
                    // The AutoMirrored arrow flips in right-to-left layouts, so it keeps pointing
                    // toward the start edge. The description is the label accessibility services
                    // announce for the button.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                // Box children are stacked rather than placed side by side. The title is therefore
                // centered against the full header width, independent of the button's position,
                // which keeps it centered on screen.
                Text(
                    text = "Terms & Conditions",
                    modifier = Modifier.align(Alignment.Center),
                    color = TermsWhite,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Scroll container for the terms. verticalScroll lets TermsScreenContent measure at
            // its full natural height and shows it through this box. rememberScrollState is
            // saveable, so the offset survives recompositions and configuration changes such as
            // rotation.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                // TermsScreenContent applies no scrolling of its own, so this wrapper is what
                // makes the lower sections reachable. Anywhere else it is placed needs its own
                // scroll container, or the text past the visible height is cut off.
                TermsScreenContent()
            }
        }
    }
}

/**
 * Static body of the terms: one padded Column of Text items in a fixed order, with no parameters,
 * state or callbacks. It is public, so other screens can embed it as long as they provide the
 * scrolling.
 */
@Composable
fun TermsScreenContent() {
    // spacedBy puts 14dp between every pair of children, including between each heading and its
    // own body. The heading-to-body gap therefore equals the gap before the next heading. The 16dp
    // padding surrounds the whole block, so on a 360dp-wide screen the text wraps within 360 - 32
    // = 328dp.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Smaller, muted line above the intro. The date is part of the literal, so it only changes
        // when someone edits the string by hand.
        Text("Effective date: 13 April 2026", color = TermsMuted, fontSize = 12.sp)

        // The intro paragraph has no heading. It sits directly under the date line, separated only
        // by the 14dp column spacing.
        TermsBody(
            "By creating an account and using Dial-A-Trip, you agree to the following Terms and Conditions."
        )

        // Section numbers are typed into each heading string, not computed. Adding, removing or
        // reordering a section means renumbering every later heading by hand, because nothing
        // checks that the sequence has no gaps or repeats.
        TermsTitle("1. Platform Role")
        // Paragraphs within a body are separated by two newline characters. In TermsBody each
        // newline starts a new 19sp line, so a paragraph break leaves one empty 19sp line between
        // paragraphs.
        TermsBody(
            "Dial-A-Trip is a digital technology platform that connects passengers with independent drivers.\n\n" +
                    "Drivers are independent service providers and are not employees, partners, or agents of Dial-A-Trip.\n\n" +
                    "Dial-A-Trip does not operate vehicles and does not directly provide transport services.\n\n" +
                    "Dial-A-Trip does not control, direct, or manage drivers and does not operate as a transport operator.\n\n" +
                    "Dial-A-Trip facilitates trip requests and communication between passengers and drivers only.\n\n" +
                    "Dial-A-Trip may perform identity verification steps on drivers and related driver information, but such verification does not constitute a guarantee of driver conduct, behaviour, or performance."
        )

        TermsTitle("2. Acceptance of Terms")
        // Bullet items are separate lines joined by a single newline, and the bullet glyph is
        // ordinary text. Text does no list layout, so a bullet that wraps continues at the left
        // edge rather than under its first word.
        TermsBody(
            "By registering an account or using the Dial-A-Trip application, you confirm that:\n\n" +
                    "• you have read these Terms\n" +
                    "• you understand these Terms\n" +
                    "• you agree to these Terms\n" +
                    "• you are legally permitted to enter into this agreement"
        )

        TermsTitle("3. User Responsibility")
        // When more prose follows a list, its last item ends with two newlines, giving the same
        // blank-line break used between paragraphs. When a list closes the body, as in section 2,
        // there is no trailing newline, so no empty line comes before the column spacing.
        TermsBody(
            "Passengers agree to:\n\n" +
                    "• provide accurate pickup and destination information\n" +
                    "• ensure locations provided are safe and legal\n" +
                    "• behave respectfully toward drivers\n" +
                    "• follow all applicable laws\n" +
                    "• ensure their behaviour does not create safety risks\n\n" +
                    "Passengers are responsible for their own conduct during trips."
        )

        TermsTitle("4. Personal Belongings")
        TermsBody(
            "Passengers are solely responsible for all personal belongings brought into the vehicle.\n\n" +
                    "Dial-A-Trip and drivers are not responsible for loss, theft, or damage to personal belongings unless required by law and supported by clear evidence.\n\n" +
                    "Any claim relating to lost or stolen items may require investigation.\n\n" +
                    "Dial-A-Trip cannot guarantee recovery of lost items.\n\n" +
               "False claims may result in suspension or termination of the user account."
        )

        TermsTitle("5. Damage to Vehicles")
        TermsBody(
            "Passengers may be held financially responsible for any damage caused to a driver's vehicle resulting from:\n\n" +
                    "• negligence\n" +
                    "• intentional actions\n" +
                    "• misconduct\n" +
                    "• unsafe behaviour\n" +
                    "• transport of unsafe items\n\n" +
                    "Drivers may report damage and may pursue compensation where permitted by law."
        )

        TermsTitle("6. Driver Protection")
        // Two lists share one body. Each is introduced by a line ending in a colon and two
        // newlines, so the lead-in sentence sits a blank line above its bullets.
        TermsBody(
            "Passengers agree not to:\n\n" +
                    "• threaten drivers\n" +
                    "• harass drivers\n" +
                    "• intimidate drivers\n" +
                    "• physically interfere with vehicle operation\n" +
                    "• engage in aggressive or violent behaviour\n" +
                    "• engage in illegal activity during trips\n\n" +
                    "Drivers may refuse or cancel trips where:\n\n" +
                    "• passenger behaviour is unsafe\n" +
                    "• passenger behaviour is abusive\n" +
                    "• pickup location is unsafe\n" +
                    "• incorrect trip details are provided\n" +
                    "• passenger refuses reasonable safety instructions\n\n" +
                    "Dial-A-Trip may suspend or permanently ban users who threaten driver safety."
        )

        TermsTitle("7. False Reports and Fraudulent Claims")
        TermsBody(
            "Users agree not to submit false claims against drivers or the platform.\n\n" +
                    "False claims include but are not limited to:\n\n" +
                    "• false theft claims\n" +
                    "• false damage claims\n" +
                    "• false misconduct claims\n" +
                    "• false safety complaints\n" +
                    "• false trip disputes\n\n" +
                    "Fraudulent complaints may result in:\n\n" +
                    "• account suspension\n" +
                    "• permanent ban\n" +
                    "• reporting to authorities where required by law"
        )

        TermsTitle("8. Safety and Risk")
        // Each body is built only from string literals joined with +, so the text is identical on
        // every composition. The literals are not Android string resources, so the wording does
        // not follow the device locale.
        TermsBody(
            "Passengers use the service voluntarily and accept the general risks associated with road transport.\n\n" +
                    "Dial-A-Trip is not responsible for incidents caused by:\n\n" +
                    "• third-party vehicles\n" +
                    "• reckless drivers not affiliated with Dial-A-Trip\n" +
                    "• road hazards\n" +
                    "• weather conditions\n" +
                    "• traffic congestion\n" +
                    "• unexpected road conditions\n" +
                    "• criminal activity outside the reasonable control of the driver\n\n" +
                    "All accidents, injuries, or incidents are governed by applicable South African law.\n\n" +
                    "Nothing in these Terms excludes liability where exclusion is not permitted by law."
        )

        TermsTitle("9. Injury or Death")
        TermsBody(
            "Dial-A-Trip is not liable for injury or death resulting from:\n\n" +
                    "• third-party actions\n" +
                    "• road accidents beyond reasonable control\n" +
                    "• passenger negligence\n" +
                    "• unsafe passenger behaviour\n" +
                    "• incorrect pickup locations\n" +
                    "• environmental conditions\n" +
                    "• circumstances beyond reasonable control\n\n" +
                    "Legal responsibility will be determined in accordance with South African law and applicable insurance coverage."
        )

        TermsTitle("10. Service Availability")
        TermsBody(
            "Dial-A-Trip does not guarantee:\n\n" +
                    "• uninterrupted service\n" +
                    "• driver availability\n" +
                    "• response times\n" +
                    "• GPS accuracy\n" +
                    "• mobile network stability\n" +
                    "• precise estimated arrival times\n\n" +
                    "Service interruptions may occur due to:\n\n" +
                    "• technical maintenance\n" +
                    "• internet outages\n" +
                    "• mobile network failure\n" +
                    "• system upgrades\n" +
                    "• unexpected technical faults"
        )

        TermsTitle("11. Pricing Estimates")
        // This section is wording only. No fare or distance is calculated or displayed in this
        // composable.
        TermsBody(
            "Fare estimates are calculated using mapping and distance services.\n\n" +
                    "Actual travel conditions may vary.\n\n" +
                    "Dial-A-Trip is not responsible for minor differences caused by:\n\n" +
                    "• GPS inaccuracies\n" +
                    "• route changes\n" +
                    "• traffic conditions\n" +
                    "• map data differences"
        )

        TermsTitle("12. Platform Misuse")
        TermsBody(
            "Users may not:\n\n" +
                    "• manipulate pricing\n" +
                    "• submit false trip requests\n" +
                    "• create fake accounts\n" +
                    "• harass drivers\n" +
                    "• misuse the platform\n" +
                    "• attempt to disrupt the service\n" +
                    "• use the platform for illegal activity"
        )

        TermsTitle("13. Account Responsibility")
        TermsBody(
            "Users are responsible for maintaining the confidentiality of their login credentials.\n\n" +
                    "Dial-A-Trip is not responsible for unauthorized account access resulting from:\n\n" +
                    "• password sharing\n" +
                    "• unsecured devices\n" +
                    "• user negligence"
        )

        TermsTitle("14. Limitation of Liability")
        TermsBody(
            "Dial-A-Trip acts as a connection platform between passengers and independent drivers.\n\n" +
                    "To the maximum extent permitted by law, Dial-A-Trip is not liable for:\n\n" +
                    "• indirect damages\n" +
                    "• loss of income\n" +
                    "• missed appointments\n" +
                    "• inconvenience\n" +
                    "• delays\n" +
                    "• losses caused by third parties\n" +
                    "• user misconduct\n" +
                    "• circumstances beyond reasonable control"
        )

        TermsTitle("15. Third Party Services")
        TermsBody(
            "Dial-A-Trip relies on external services including:\n\n" +
                    "• GPS providers\n" +
                    "• mapping services\n" +
                    "• mobile networks\n" +
                    "• internet providers\n\n" +
                    "Dial-A-Trip is not responsible for failures or inaccuracies caused by third-party systems."
        )

        TermsTitle("16. Account Suspension")
        TermsBody(
            "Dial-A-Trip may suspend or terminate accounts where users:\n\n" +
                    "• violate these Terms\n" +
                    "• behave abusively\n" +
                    "• submit fraudulent claims\n" +
                    "• misuse the platform\n" +
                    "• threaten driver safety"
        )

        TermsTitle("17. Updates to Terms")
        TermsBody(
            "Dial-A-Trip may update these Terms from time to time.\n\n" +
                    "Continued use of the application indicates acceptance of updated Terms."
        )

        TermsTitle("18. Governing Law")
        TermsBody(
            "These Terms are governed by the laws of the Republic of South Africa.\n\n" +
                    "Any disputes shall be handled in accordance with applicable South African legislation."
        )

        TermsTitle("19. Acceptance Confirmation")
        TermsBody(
            "By creating an account, you confirm that:\n\n" +
                    "• you have read these Terms\n" +
                    "• you understand these Terms\n" +
                    "• you accept these Terms\n" +
                    "• you agree to comply with these Terms"
        )

        TermsTitle("20. Driver Verification")
        // The last paragraph here is one long source line with no newlines. Its wrapping is left
        // entirely to Text at the available width, which is the screen width minus the 32dp of
        // column padding.
        TermsBody(
            "Drivers may be required to submit identification documents, vehicle information and photographs for identity verification purposes.\n\n" +
                    "Providing false or misleading information may result in:\n\n" +
                    "• account suspension\n" +
                    "• permanent removal from the platform\n" +
                    "• reporting to relevant authorities where required by law\n\n" +
                    "Dial-A-Trip reserves the right to request updated verification information where necessary.\n\n" +
                    "Driver verification may include, where requested by Dial-A-Trip, driver identity, driver licence, Professional Driving Permit (PrDP), vehicle licence disc, vehicle details and vehicle photographs. Verification is performed for platform safety and fraud-prevention purposes and does not replace the driver’s own legal obligation to comply with all applicable laws."
        )

        TermsTitle("21. Identity Display and Trip Information")
        TermsBody(
            "Passengers may be shown limited driver information including:\n\n" +
                    "• driver first name and surname initial\n" +
                    "• vehicle details\n" +
                    "• vehicle registration number\n" +
                    "• driver profile photo\n" +
                    "• driver contact number where necessary for trip coordination\n\n" +
                    "Drivers may be shown limited passenger information including:\n\n" +
                    "• passenger first name and surname initial\n" +
                    "• passenger contact number where necessary for trip coordination\n" +
                    "• pickup and destination information\n\n" +
                    "Communication between users may occur outside the app via phone or messaging services such as WhatsApp where necessary for trip coordination.\n\n" +
                    "Dial-A-Trip performs reasonable verification steps but does not guarantee the behaviour or actions of independent users."
        )

        TermsTitle("22. Driver Legal Compliance")
        TermsBody(
            "Drivers using the Dial-A-Trip platform are independent service providers and are solely responsible for complying with all applicable laws of the Republic of South Africa.\n\n" +
                    "This includes, but is not limited to:\n\n" +
                    "• holding a valid driver’s licence\n" +
                    "• holding a valid Professional Driving Permit (PrDP) where required\n" +
                    "• maintaining a valid vehicle licence disc\n" +
                    "• ensuring the vehicle is roadworthy and legally permitted to operate\n" +
                    "• complying with all applicable transport regulations, including any required operating licence where applicable\n\n" +
                    "Dial-A-Trip may perform verification checks on driver documentation and vehicle information for safety and platform integrity purposes.\n\n" +
                    "However, such verification does not constitute a guarantee of ongoing legal compliance, and Dial-A-Trip does not assume responsibility for a driver’s legal status, conduct, or regulatory compliance.\n\n" +
                    "Drivers are solely responsible for ensuring that they are legally permitted to provide transport services."
        )

        TermsTitle("23. Safety and Reporting")
        TermsBody(
            "Users may report safety concerns, incidents, misconduct, payment issues or trip disputes through the application.\n\n" +
                    "Dial-A-Trip may review reports and may take appropriate action, including account restriction, suspension or removal from the platform.\n\n" +
                    "Dial-A-Trip does not guarantee the outcome of any report, review or investigation and is not responsible for incidents occurring between independent users.\n\n" +
                    "Users are encouraged to report serious incidents, threats, assaults, accidents or criminal conduct to the appropriate authorities."
        )

        TermsTitle("24. Payments")
        TermsBody(
            "Dial-A-Trip facilitates trip requests between passengers and independent drivers.\n\n" +
                    "Unless otherwise stated, payments for trips are made directly between passengers and drivers.\n\n" +
                    "Dial-A-Trip is not responsible for payment disputes, non-payment, incorrect payments, refunds, chargebacks or payment disagreements between users.\n\n" +
                    "Drivers may be required to pay platform, licence, subscription or usage fees to Dial-A-Trip where applicable. Any such fees will be communicated through the application or an approved payment channel.\n\n" +
                    "Users are responsible for resolving direct payment disputes with each other, subject to any review or administrative action Dial-A-Trip may choose to take."
        )

        TermsTitle("25. Emergency Assistance Feature")
        // The time limit and the behaviour this section describes are only displayed here. Nothing
        // in this composable reads or enforces them, so keeping them accurate means editing the
        // text.
        TermsBody(
            "Dial-A-Trip provides an emergency assistance feature intended to allow users to quickly share their current location or active trip tracking link with a selected emergency contact.\n\n" +
                    "This feature is provided as a safety aid only. It does not replace official emergency services, law enforcement, medical assistance, private security or any other emergency response service.\n\n" +
                    "The Emergency feature requires manual activation by the user. Where available, it may open a third-party messaging service such as WhatsApp with a pre-filled emergency message. The user must manually confirm and send the message. Dial-A-Trip does not automatically send emergency messages.\n\n" +
                    "Where the Emergency feature is activated during an active trip, live trip tracking may be enabled or extended for a limited period of up to 45 minutes. Normal trip sharing may remain active for a short safety period after trip completion.\n\n" +
                    "Dial-A-Trip does not monitor, receive, respond to or intervene in emergency alerts triggered by users. Users remain solely responsible for contacting the appropriate emergency services or authorities where necessary.\n\n" +
                    "Dial-A-Trip does not guarantee that emergency contacts will receive, view, respond to, or act on emergency alerts.\n\n" +
                    "Dial-A-Trip shall not be liable for:\n\n" +
                    "• failure or delay in delivery of emergency messages\n" +
                    "• failure of WhatsApp or any other third-party messaging service\n" +
                    "• mobile network, internet, GPS or device failure\n" +
                    "• inaccurate or delayed location data\n" +
                    "• failure by an emergency contact to respond\n" +
                    "• any outcome resulting from use, misuse, non-use or inability to use the Emergency feature"
        )

        TermsTitle("26. Payment Disclaimer")
        TermsBody(
            "Dial-A-Trip does not process, hold, intermediate, route or facilitate payments between passengers and drivers.\n\n" +
                    "All passenger trip payments are made directly between passengers and independent drivers. Dial-A-Trip is not a payment service provider, financial institution, bank, wallet provider or payment intermediary.\n\n" +
                    "Where payment details such as PayShap details are displayed, they are provided only to assist users with direct payment between themselves. Dial-A-Trip does not take custody of trip fares and is not responsible for payment disputes, incorrect payments, refunds, chargebacks, reversals or non-payment between users.\n\n" +
                    "Drivers may be required to pay platform, licence, subscription or usage fees directly to Dial-A-Trip where applicable. Such platform payments are separate from passenger trip fares."
        )

        TermsTitle("27. Driver Legal Compliance Confirmation")
        TermsBody(
            "Drivers confirm that they are legally permitted to provide transport services and that they hold all licences, permits, operating licences, Professional Driving Permits, vehicle documents, insurance, authorisations and approvals required by applicable South African law.\n\n" +
                    "Dial-A-Trip may request, review or store driver documentation for verification, safety, fraud-prevention and platform integrity purposes. Dial-A-Trip reserves the right to suspend, restrict or remove drivers who fail to provide valid documentation or who appear not to comply with applicable laws.\n\n" +
                    "Any review performed by Dial-A-Trip does not constitute legal certification, transport-authority approval, regulatory approval or a guarantee of ongoing compliance. Drivers remain solely responsible for ensuring that they are legally permitted to provide transport services at all times."
        )

        TermsTitle("28. Safety, Conduct and General Risk")
        TermsBody(
            "Dial-A-Trip does not guarantee the safety, conduct, honesty, reliability, suitability, fitness, legality or actions of any passenger or driver.\n\n" +
                    "All interactions between users occur at their own risk. Dial-A-Trip provides technology tools intended to support safer use of the platform, but these tools do not remove the ordinary risks associated with road transport, independent service providers, mobile communication, location services, or interaction with other users.\n\n" +
                    "Users are responsible for exercising reasonable care, following applicable laws, reporting serious incidents to the appropriate authorities, and avoiding unsafe situations where possible."
        )

        TermsTitle("29. Location Services")
        // Final section. After it comes only the column's 16dp bottom padding, so the scroll range
        // ends 16dp below the last line of this body.
        TermsBody(
            "Use of location services is voluntary, but location access is required for core app functionality including route calculation, trip requests, driver navigation, live trip updates, trip sharing and safety features.\n\n" +
                    "GPS, map, network and device-based location information may be inaccurate, delayed or unavailable. Dial-A-Trip does not guarantee the accuracy, continuity or availability of location information."
        )
    }
}

/**
 * Heading style: 15sp semibold in the blue accent. That is 2sp larger than body text and smaller
 * than the 20sp header title, keeping three distinct sizes. No line height is set, so it comes
 * from the current text style, and long headings simply wrap.
 */
@Composable
private fun TermsTitle(text: String) {
    Text(
        text = text,
        color = TermsBlue,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Body style used by every section: 13sp text with a fixed 19sp line height, about 1.46 times the
 * font size. Both values are in sp, so they scale together with the user's font-size setting and
 * keep the same ratio.
 */
@Composable
private fun TermsBody(text: String) {
    // The colour is passed explicitly rather than taken from the surrounding theme's content
    // colour. The text therefore stays white on the dark background whatever MaterialTheme wraps
    // this screen.
    Text(
        text = text,
        color = TermsWhite,
        fontSize = 13.sp,
        lineHeight = 19.sp
    )
}
