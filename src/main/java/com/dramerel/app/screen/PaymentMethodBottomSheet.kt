/*
 * Offers a bottom sheet of four payment choices and reports the chosen one to a listener supplied
 * by the caller, as a lowercase key: upi, phonepe, googlepay or paytm. The view binding exists
 * only between onCreateView and onDestroyView. Every selection calls the listener first and then
 * dismisses the sheet, while Cancel dismisses it without calling the listener.
 */
package com.dramerel.app.screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dramerel.app.databinding.BottomSheetPaymentMethodsBinding

class PaymentMethodBottomSheet : BottomSheetDialogFragment() {

    private var _binding: BottomSheetPaymentMethodsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Held in a plain field, so a sheet recreated by the system has no listener, and selections
     * only dismiss it until the caller sets one again.
     */
    private var paymentMethodListener: PaymentMethodListener? = null

    fun setPaymentMethodListener(listener: PaymentMethodListener) {
        paymentMethodListener = listener
    }

    interface PaymentMethodListener {
        fun onPaymentMethodSelected(paymentMethod: String)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = BottomSheetPaymentMethodsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupClickListeners()
    }

    private fun setupClickListeners() {

        binding.btnCancel.setOnClickListener {
            dismiss()
        }

        binding.cardUpi.setOnClickListener {
            handlePaymentMethodSelection("upi")
        }

        binding.cardPhonePe.setOnClickListener {
            handlePaymentMethodSelection("phonepe")
        }

        binding.cardGooglePay.setOnClickListener {
            handlePaymentMethodSelection("googlepay")
        }

        binding.cardPaytm.setOnClickListener {
            handlePaymentMethodSelection("paytm")
        }
    }

    private fun handlePaymentMethodSelection(paymentMethod: String) {

        // Any string other than the four keys matches no branch, so it neither notifies the
        // listener nor dismisses the sheet.
        when (paymentMethod) {
            "phonepe" -> {
                // Handle PhonePe selection
                paymentMethodListener?.onPaymentMethodSelected(paymentMethod)
                dismiss()
            }
            "upi" -> {
                // Handle UPI selection
                paymentMethodListener?.onPaymentMethodSelected(paymentMethod)
                dismiss()
            }
            "paytm" -> {
                // Handle Paytm selection
                paymentMethodListener?.onPaymentMethodSelected(paymentMethod)
                dismiss()
            }
            "googlepay" -> {
                // Handle Google Pay selection
                paymentMethodListener?.onPaymentMethodSelected(paymentMethod)
                dismiss()
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the view hierarchy be freed while the fragment instance may
        // still exist.
        _binding = null
    }
}
