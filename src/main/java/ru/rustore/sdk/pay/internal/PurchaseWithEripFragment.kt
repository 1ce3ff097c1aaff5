/*
 * Shows a purchase summary screen for ERIP payment: the fragment reads a PurchaseId from its
 * arguments, builds its view model with it, and renders each emitted PurchaseState into the header
 * views. View references are looked up in onViewCreated, and the state subscription made there is
 * disposed in onDestroyView, so each view lifetime gets its own subscription. Product states show
 * the item icon, title, a product- or subscription-specific subtitle and optional user info, while
 * application states show the app presentation and always show the logo. Empty changes nothing.
 */
package ru.rustore.sdk.pay.internal

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.observable.subscribe

internal class PurchaseWithEripFragment : Fragment(R.layout.sdk_pay_purchase_with_erip_fragment) {

    /**
     * The factory lambda runs lazily on the first access of viewModel, here in onViewCreated, so
     * the arguments must already hold a PurchaseId under "purchaseId"; a missing or non-PurchaseId
     * value makes requireNotNull throw IllegalArgumentException.
     */
    private val viewModel by viewModels<PurchaseWithEripViewModel> {
        val args = requireArguments()
        // Android 13 (TIRAMISU) and later use the typed getSerializable overload; older versions
        // fall back to the untyped one with a safe cast, which yields null on a type mismatch.
        val purchaseId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getSerializable("purchaseId", PurchaseId::class.java)
        } else {
            args.getSerializable("purchaseId") as? PurchaseId
        }
        PurchaseWithEripViewModelFactory(requireNotNull(purchaseId))
    }
    private var subscription: Disposable? = null

    private var productImage: ImageView? = null
    private var productTitle: TextView? = null
    private var productSubtitle: TextView? = null
    private var rustoreLogo: ImageView? = null
    private var userInfoLayout: LinearLayout? = null
    private var userName: TextView? = null
    private var userAvatar: ImageView? = null

    override fun onDestroyView() {
        super.onDestroyView()
        subscription?.dispose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        productImage = view.findViewById(R.id.sdk_pay_product_image)
        productTitle = view.findViewById(R.id.sdk_pay_product_title)
        productSubtitle = view.findViewById(R.id.sdk_pay_product_subtitle)
        rustoreLogo = view.findViewById(R.id.sdk_pay_rustore_logo)
        userInfoLayout = view.findViewById(R.id.sdk_pay_user_info)
        userName = userInfoLayout?.findViewById(R.id.sdk_pay_user_name)
        userAvatar = userInfoLayout?.findViewById(R.id.sdk_pay_user_avatar)

        subscription = viewModel.state.observe().subscribe(
            onNext = { state ->
                when (state) {
                    is PurchaseState.Empty -> {
                    }

                    is PurchaseState.Product -> {
                        // With white-label enabled the logo gets false, otherwise true.
                        rustoreLogo?.visible(state.whiteLabelEnabled.not())
                        val purchaseInfo = state.purchase.purchaseInfo
                        val user = state.user
                        productImage?.loadImage(
                            purchaseInfo.icon.value,
                            R.drawable.sdk_pay_ic_product_image_placeholder,
                            resources.getDimension(R.dimen.sdk_pay_bottom_sheet_image_product_radius)
                        )
                        productTitle?.text = purchaseInfo.title.value

                        // PurchaseInfo is sealed, so this when is exhaustive and picks the
                        // subtitle by purchase kind.
                        productSubtitle?.text = getString(
                            when (purchaseInfo) {
                                is PurchaseInfo.ProductInfo -> R.string.sdk_pay_product_purchase_subtitle
                                is PurchaseInfo.SubscriptionInfo -> R.string.sdk_pay_subscription_purchase_subtitle
                            }
                        )

                        // установка пользователя
                        if (user != null) {
                            userName?.text = user.name
                            // With no avatar, loadImage is not called, so the avatar view keeps
                            // whatever it showed before.
                            user.avatar?.let {
                                userAvatar?.loadImage(it.value, R.drawable.sdk_pay_no_user_avatar)
                            }
                            userInfoLayout?.visible(true)
                        } else {
                            userInfoLayout?.visible(false)
                        }
                    }

                    is PurchaseState.Application -> {
                        // Application purchases always pass true, unlike the product branch, which
                        // depends on white-label.
                        rustoreLogo?.visible(true)
                        val presentation = state.purchase.presentation
                        productImage?.loadImage(
                            presentation.image.value,
                            R.drawable.sdk_pay_ic_product_image_placeholder,
                            resources.getDimension(R.dimen.sdk_pay_bottom_sheet_image_product_radius)
                        )
                        productTitle?.text = presentation.title.value
                        productSubtitle?.text =
                            getString(R.string.sdk_pay_application_purchase_subtitle)
                    }
                }
            }
        )
    }

}
