/*
 * Shows the back camera, reads barcodes from its frames and opens OrderInSideActivity with the
 * scanned text once it fits the release URL pattern. initEvent starts the flow through
 * startCamera. Once the camera provider is ready, scanBarcode binds a preview and an analysis use
 * case to this activity's lifecycle. Each frame is handed to processImage on analysisExecutor, and
 * the scanner's results come back to parseBarcode. The isUrlMatched flag is shared across frames
 * and stops further results once a match has opened the next screen.
 */
package com.lanrivio.memberapp.features.order

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

class OrderScannerBarcodeActivity : BaseActivity(R.layout.activity_order_scanner_barcode) {
    /**
     * Set to true once a barcode passes checkUrl. From then on parseBarcode only closes incoming
     * frames.
     */
    private var isUrlMatched = false
    val previewView: PreviewView by bindView(R.id.previewView)
    val textViewCancel: TextView by bindView(R.id.textViewCancel)
    val surfaceView: SurfaceView by bindView(R.id.surfaceView)

    companion object {
        // Compiles the pattern from the webView_release string on every call. matches() needs the
        // whole input to match, so text that only starts with a matching prefix is rejected.
        fun checkUrl(str: String, context: Context): Boolean {
            val pattern = Pattern.compile(context.resources.getString(R.string.webView_release))
            val matcher = pattern.matcher(str)
            return matcher.matches()
        }
    }

    /**
     * Stays null until the camera provider is ready and scanBarcode builds it.
     */
    var analysisUseCase: ImageAnalysis? = null

    /** The analyzer's thread, shut down when this screen is destroyed. */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Only reads the three bound views. Nothing is configured here.
     */
    override fun initView() {
        previewView
        textViewCancel
        surfaceView
    }

    override fun initEvent() {
        startCamera()
        // The surface is transparent and placed above the window, so the camera preview shows
        // through wherever nothing is drawn on it.
        surfaceView.holder.setFormat(PixelFormat.TRANSPARENT)
        surfaceView.setZOrderOnTop(true)

    }

    /**
     * The cancel text closes the scanner without opening anything else.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.textViewCancel -> finish()
        }
    }

    /**
     * The provider arrives asynchronously. The listener runs on the main thread, and by then the
     * future is complete, so get() does not block.
     */
    private fun startCamera() {
        val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> =
            ProcessCameraProvider.getInstance(this)

        val runnable = Runnable {
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            val cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            scanBarcode(cameraProvider, cameraSelector)
        }
        val mainExecutor: Executor = ContextCompat.getMainExecutor(this)
        cameraProviderFuture.addListener(runnable, mainExecutor)
    }

    private fun scanBarcode(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector
    ) {
        val previewUseCase = Preview.Builder()
            .build()
        previewUseCase.setSurfaceProvider(previewView.surfaceProvider)

        // 指定欲識別的條碼類型
        val options = BarcodeScannerOptions.Builder().setBarcodeFormats(
            Barcode.FORMAT_ALL_FORMATS
        ).build()
        // The scanner accepts every barcode format. Only the later URL check limits what is
        // accepted.
        val barcodeScanner: BarcodeScanner = BarcodeScanning.getClient(options)

        // 創建解析圖片對象，設置解析圖片
        analysisUseCase = ImageAnalysis.Builder().build()

        // Frames reach the analyzer one at a time on the single analysis thread. CameraX does not
        // deliver the next frame until the current ImageProxy is closed.
        analysisUseCase!!.setAnalyzer(analysisExecutor) { imageProxy: ImageProxy ->
            processImage(barcodeScanner, imageProxy)
        }

        try {
            // Use cases bound earlier are removed first so that binding the same use cases again
            // does not conflict.
            cameraProvider.unbindAll()
            // 結合其中 UseCase 到 生命週期（LifeCycle）中
            cameraProvider.bindToLifecycle(this, cameraSelector, previewUseCase, analysisUseCase)
        } catch (e: IllegalStateException) {
            // Binding failures are only logged, which leaves the screen without a preview or
            // scanning.
            Log.e(TAG, e.message ?: "IllegalStateException")
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e.message ?: "IllegalArgumentException")
        }
    }

    fun processImage(
        barcodeScanner: BarcodeScanner,
        imageProxy: ImageProxy
    ) {
        Thread.sleep(1L)

        // Passing the frame's rotation lets the scanner read codes as upright no matter how the
        // device is held.
        val image: InputImage = InputImage.fromMediaImage(
            imageProxy.image!!, imageProxy.imageInfo.rotationDegrees
        )

        // 開始解析
        barcodeScanner.process(image)
            .addOnSuccessListener { barcodes ->
                parseBarcode(barcodes, imageProxy)
            }
            .addOnFailureListener {
                // The frame is closed here because on failure no result reaches parseBarcode.
                Log.e(TAG, it.message ?: it.toString())
                // Closing lets the next frame through, as parseBarcode does on success.
                imageProxy.close()
            }
            .addOnCompleteListener {
            }
    }

    fun parseBarcode(
        barcodes: List<Barcode>,
        imageProxy: ImageProxy
    ) {
        // An empty result closes the frame straight away.
        if (barcodes.isEmpty()) {
            imageProxy.close()
        }
        if (isUrlMatched) {
            imageProxy.close()
            return
        }

        // Each barcode in the frame is handled in turn.
        for (barcode in barcodes) {
            val bounds = barcode.boundingBox
            val corners = barcode.cornerPoints
            val rawValue = barcode.rawValue
            val valueType = barcode.valueType

            Log.d("barcode", rawValue.toString())
            if (rawValue?.indexOf("?") != -1) {
                if (checkUrl(rawValue?.substring(0, rawValue.indexOf("?")).toString(), this)) {
                    isUrlMatched = true

                    val intent = Intent(applicationContext, OrderInSideActivity::class.java)
                    // The full raw value, query included, is passed on under the "url" key.
                    intent.putExtra("url", rawValue)
                    startActivity(intent)
                    finish()
                } else {
                    // This frame is closed only when the user taps 確定. Until then no new frame is
                    // analysed, so scanning pauses while the prompt is shown.
                    MaterialDialogBuilder(this)
                        .setTitle(null)
                        .setMessage("請重新掃描QR CODE")
                        .setPositiveButton(
                            "確定",
                            object :
                                DialogBuilder.OnDialogButtonClick {
                                override fun onClick(dialog: Dialog) {
                                    dialog.dismiss()
                                    imageProxy.close()
                                    return
                                }
                            })
                        .show()
                }
            } else {
                // Text without "?" gets the same prompt. The return means no later barcode in this
                // frame is looked at.
                MaterialDialogBuilder(this)
                    .setTitle(null)
                    .setMessage("請重新掃描QR CODE")
                    .setPositiveButton(
                        "確定",
                        object :
                            DialogBuilder.OnDialogButtonClick {
                            override fun onClick(dialog: Dialog) {
                                dialog.dismiss()
                                imageProxy.close()
                                return
                            }
                        })
                    .show()
                return
            }


        }
    }

    override fun onResume() {
        super.onResume()


    }

    override fun onDestroy() {
        super.onDestroy()
        // The analysis thread stops taking new work. A frame that is already running can still
        // finish.
        analysisExecutor.shutdown()
    }
}
