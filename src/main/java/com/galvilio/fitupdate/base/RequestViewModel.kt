/*
 * Asks the server for an OTA file URL from device details and downloads that file into the app
 * cache. getUrl sends the details as a JSON body and posts the outcome to urlResult. downLoadFile
 * fetches the body and hands it to saveFile, and saveFile's ComResp becomes the value posted to
 * downLoadResult. The saved path is also stored in preferences under "otaPath".
 */
package com.galvilio.fitupdate.base

import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.galvilio.fitupdate.App
import com.galvilio.fitupdate.network.ComResp
import com.galvilio.fitupdate.network.NetworkApi
import com.galvilio.fitupdate.network.UrlResp
import com.galvilio.fitupdate.sdk.SPUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.ext.requestNoCheck
import me.hgj.jetpackmvvm.ext.util.toJson
import me.hgj.jetpackmvvm.state.ResultState
import okhttp3.ResponseBody

class RequestViewModel : BaseViewModel() {

    var urlResult = MutableLiveData<ResultState<UrlResp>>()
    fun getUrl(
        name: String,
        mac: String,
        device_type: Int,
        hardware_ver: String,
        firmware_ver: String,
        software_ver: String,
        model: String,
    ) {
        request({
            // The request model is built from the arguments in the order given and serialized to
            // JSON for the body.
            val params = UrlReqModel(name, mac, device_type, hardware_ver, firmware_ver, software_ver, model).toJson()
            NetworkApi.service.getOtaFileUrl(NetworkApi.buildReqBody(params))
        }, urlResult, true, "loading...")
    }

    var downLoadResult = MutableLiveData<ResultState<ComResp>>()
    fun downLoadFile(url:String) {
        requestNoCheck({
            Log.e("downLoadFile",url)
            // saveFile runs inside the request block, so the result posted is the write outcome,
            // true or false, not the raw body.
            val body = NetworkApi.service.downLoadFile(url)
            saveFile(body, url)
        }, downLoadResult, true, "loading...")
    }



    private fun saveFile(
        body: ResponseBody,
        strUrl: String
    ): ComResp {

        // The result of mkdirs is only logged. If the folder can't be made, opening the output
        // stream throws an IOException, which returns ComResp(false).
        var parentFile= File(App.CONTEXT.cacheDir.toString() + "/ota")
        if ( !parentFile.exists()) {
            val mkdirs = parentFile.mkdirs()
            Log.e("mkdirs","${mkdirs}"+"")
        }

        // The extension runs from the last "." of the last path segment to the end. A URL ending
        // in "fw.bin" gives ".bin" and the file path cacheDir/ota/ota.bin; one with none gives "".
        var fileEnd = strUrl.lastIndexOf(".")
        var subFileName = if (fileEnd > strUrl.lastIndexOf("/")) strUrl.substring(fileEnd) else ""
        // A URL such as ".../download" with no extension gives cacheDir/ota/ota.zip.
        if (TextUtils.isEmpty(subFileName)) {
            subFileName = ".zip"
        }
        // The base name is always "ota", so each download overwrites the last file that has the
        // same extension.
        var zipPath = parentFile.absolutePath + File.separator + "ota" + subFileName
        Log.e("zipPath",zipPath)
        // The path is stored before any bytes are written, so it is saved even when the write
        // later fails.
        SPUtils.putStringValue("otaPath",zipPath)
        val zipFile = File(zipPath)
        if (zipFile.exists()) {
            zipFile.delete()
        }

        var inputStream: InputStream? = null
        var outstream: OutputStream? = null
        try {
            var buf = ByteArray(4096)
            var len = 0
            var sum = 0L
            // OkHttp returns -1 when the length is unknown; the value is only logged.
            var fileLen = body.contentLength()//文件总长度
            inputStream = body.byteStream()
            outstream = FileOutputStream(zipFile)
            while (true) {

                // read returns the number of bytes read, or -1 at the end of the stream, which
                // ends the loop after a flush.
                if (inputStream.read(buf).also { len = it } != -1) {
                    outstream.write(buf, 0, len)
                    sum += len
                    Log.d("翻译文件", "file download: " + sum + " of " + fileLen);
                } else {
                    outstream.flush()
                    break
                }
            }
            return ComResp(true)
        } catch (e: IOException) {
            Log.d("写入文件",e.toString())
            return  ComResp(false)
        }finally {
            // Both streams are closed on success and on failure.
            inputStream?.close()
            outstream?.close()
        }
    }

}
