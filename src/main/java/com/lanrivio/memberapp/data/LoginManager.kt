/*
 * Keeps the signed-in member's session (JWT, profile, UI flags and a coupon map) in memory and
 * mirrors it to the private "login_info" SharedPreferences file. String values are AES/CBC
 * encrypted and Base64 encoded with a key kept in the same file, while ints, booleans and the JWT
 * are stored as they are. On construction, an existing session without a key gets a new key and
 * its string entries are encrypted in place; readPrefs then loads the stored values into the
 * properties. signIn and signOut rewrite storage through writePrefs and then call every registered
 * listener with isLogin.
 */
package com.lanrivio.memberapp.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.model.CouponInfo
import com.lanrivio.memberapp.model.UserInfo
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmStatic

class LoginManager(private val app: Application) {

    companion object {
        private val CHARSET = Charset.forName("UTF-8")
        private const val KEY_ALGORITHM = "AES"
        private const val TRANSFORMATION = "AES/CBC/PKCS7Padding"

        private var instance: LoginManager? = null

        /**
         * The first call creates the manager and every later call returns that same object,
         * ignoring the Application passed in.
         */
        @JvmStatic
        fun getInstance(app: Application): LoginManager =
            instance ?: LoginManager(app).also { instance = it }
    }

    private val loginInfoPrefs: SharedPreferences by lazy {
        app.getSharedPreferences("login_info", Context.MODE_PRIVATE)
    }

    /**
     * Setting a profile also derives memberType by matching its level against MemberType.level,
     * e.g. level "20" gives Simple and an unmatched "30" gives Non; setting null leaves memberType
     * unchanged, so signOut resets it separately.
     */
    var userInfo: UserInfo? = null
        private set(value) {
            field = value
            value?.let {
                memberType = MemberType.values().firstOrNull { e ->
                    e.level == it.level
                } ?: MemberType.Non
            }
        }

    var notificationSystemTime: String = ""
        private set

    var jwt = ""
        private set

    var memberType: MemberType = MemberType.Non

    /**
     * Each of these flag setters writes through to preferences as a plain boolean, so the
     * assignments in readPrefs write the loaded value straight back.
     */
    var isPointMissionRead: Boolean = false
        set(value) {
            field = value
            putPrefsBoolean(PrefsKey.POINT_MISSION_READ, value)
        }

    var isTeachingPageShow: Boolean = false
        set(value) {
            field = value
            putPrefsBoolean(PrefsKey.TEACHING_PAGE_SHOW, value)
        }

    var isOrderPageShow: Boolean = false
        set(value) {
            field = value
            putPrefsBoolean(PrefsKey.ORDER_PAGE_SHOW, value)
        }

    var isShowUpgradeDialog: Boolean = false
        set(value) {
            field = value
            putPrefsBoolean(PrefsKey.UPGRADE_DIALOG_SHOW, value)
        }

    /**
     * Has no backing field: every read decrypts the stored entry again, and every write
     * re-encrypts it.
     */
    var reviewDeadline: String
        get() = getPrefsString(PrefsKey.REVIEW_DEADLINE)
        set(value) {
            putPrefsString(PrefsKey.REVIEW_DEADLINE, value)
        }

    var couponCar: MutableMap<String, CouponInfo> = hashMapOf()
        private set

    /**
     * Builds 16 random characters, each a digit or a letter. Since all of them are ASCII, UTF-8
     * turns them into exactly 16 bytes, which is a 128-bit AES key and also the 16-byte IV length
     * that CBC requires.
     */
    private fun getSecureRandomKey(): String = with(StringBuilder()) {
        val secureRandom = SecureRandom()
        repeat(16) {
            when (secureRandom.nextInt(3)) {
                0 -> append(secureRandom.nextInt(10))
                1 -> append('A' + secureRandom.nextInt(25))
                2 -> append('a' + secureRandom.nextInt(25))
            }
        }
        toString()
    }

    /**
     * Reads the key from preferences on every call. If no key is stored, SecretKeySpec throws, and
     * the result is null instead of ciphertext.
     */
    private fun encryptString(string: String): String? = try {

        val aesKey = loginInfoPrefs.getString(PrefsKey.AES_KEY, null)
        val cipher: Cipher = Cipher.getInstance(TRANSFORMATION)
        val key = aesKey?.toByteArray(CHARSET)
        val aesKeyByte = SecretKeySpec(key, KEY_ALGORITHM)
        val iv = IvParameterSpec(key)
        cipher.init(Cipher.ENCRYPT_MODE, aesKeyByte, iv)
        //首先將要加密的資料指定編碼方式後，轉換為byte
        val sInByte = string.toByteArray(CHARSET)
        //將資料doFinal後，轉換為Base64String作為回傳
        Base64.encodeToString(cipher.doFinal(sInByte), Base64.NO_WRAP)
    } catch (ex: Exception) {
        ex.printStackTrace()
        null
    }

    /**
     * Any failure gives null: no key, input that is not Base64, or ciphertext made under another
     * key (signIn replaces the key). Callers such as getPrefsString turn this null into "".
     */
    private fun decryptString(string: String?): String? = try {
        val aesKey = loginInfoPrefs.getString(PrefsKey.AES_KEY, null)
        val decoded = Base64.decode(string?.toByteArray(CHARSET), Base64.NO_WRAP)
        val cipher: Cipher = Cipher.getInstance(TRANSFORMATION)
        val key = aesKey?.toByteArray(CHARSET)
        val aesKeyByte = SecretKeySpec(key, KEY_ALGORITHM)
        val iv = IvParameterSpec(key)
        cipher.init(Cipher.DECRYPT_MODE, aesKeyByte, iv)
        String(cipher.doFinal(decoded), CHARSET)
    } catch (ex: Exception) {
        ex.printStackTrace()
        null
    }

    init {
        var jwt = loginInfoPrefs.getString(PrefsKey.JWT, null)
        jwt?.let {
            if (it.isNotEmpty()) {
                // Runs only when a non-empty JWT exists but no key is stored. apply() updates the
                // in-memory map at once, so the encryptString calls below can already read the new
                // key.
                if (loginInfoPrefs.getString(PrefsKey.AES_KEY, null) == null) {
                    loginInfoPrefs.edit().putString(PrefsKey.AES_KEY, getSecureRandomKey())
                        .apply()
                    // Only String values are encrypted; ints and booleans fail the cast and stay
                    // as they are. The JWT and the key itself are skipped because they are read
                    // raw.
                    loginInfoPrefs.all.forEach {
                        if (it.key != PrefsKey.JWT && it.key != PrefsKey.AES_KEY) {
                            (it.value as? String)?.let { value ->
                                loginInfoPrefs
                                    .edit()
                                    .putString(it.key, encryptString(value))
                                    .apply()
                            }
                        }
                    }
                }
            }
        }

        readPrefs()
    }

    /**
     * Checks the stored MOBILE entry without decrypting it, so any non-empty ciphertext counts as
     * logged in, and removing the entry in signOut makes this false.
     */
    val isLogin: Boolean
        get() = loginInfoPrefs.getString(PrefsKey.MOBILE, "")?.isNotEmpty() ?: false

    /**
     * Stored unencrypted, matching readPrefs, which reads JWT with getString rather than
     * getPrefsString.
     */
    fun updateJWT(jwt: String) {
        this.jwt = jwt
        loginInfoPrefs.edit().putString(PrefsKey.JWT, jwt).apply()
    }

    fun updateNotificationSystemTime(systemTime: String) {
        notificationSystemTime = systemTime
        putPrefsString(PrefsKey.NOTIFICATION_SYS_TIME, systemTime)
    }

    /**
     * A null or empty map removes the stored entry, so readPrefs later finds "" and starts with an
     * empty map; otherwise the map is stored as encrypted JSON.
     */
    fun updateCouponCar(
        coupons: MutableMap<String, CouponInfo>?
    ) {
        couponCar = coupons ?: hashMapOf()

        if (coupons.isNullOrEmpty()) {
            loginInfoPrefs.edit().remove(PrefsKey.COUPON_CAR).apply()
        } else {
            val gson = Gson()
            putPrefsString(PrefsKey.COUPON_CAR, gson.toJson(coupons))
        }
    }

    /**
     * Rewrites the stored profile without notifying the login listeners.
     */
    fun upgrade(userInfo: UserInfo) {
        this.userInfo = userInfo
        writePrefs()
    }

    private val onLoginUpdateList = arrayListOf<((Boolean) -> Unit)>()

    fun addOnLoginUpdateListener(onLoginUpdate: (Boolean) -> Unit) {
        onLoginUpdateList.add(onLoginUpdate)
    }

    /**
     * Matching is by equality, so the caller must pass the same function object it added.
     */
    fun removeOnLoginUpdateListener(onLoginUpdate: (Boolean) -> Unit) {
        onLoginUpdateList.removeAll {
            it == onLoginUpdate
        }
    }

    /**
     * The new key must be stored before writePrefs, because encryptString reads the key from
     * preferences; the listeners then see isLogin true once MOBILE has been written.
     */
    fun signIn(userInfo: UserInfo, jwt: String) {
        this.userInfo = userInfo
        this.jwt = jwt
        loginInfoPrefs.edit().putString(PrefsKey.AES_KEY, getSecureRandomKey()).apply()
        writePrefs()
        onLoginUpdateList.map {
            it.invoke(isLogin)
        }
    }

    /**
     * Clears the menu table on the database's query executor, so the clearing can finish after
     * this method returns.
     */
    fun signOut() {
        MyApp.getInstance().db.run {
            queryExecutor.execute {
                menu().clear()
            }
        }
        userInfo = null
        memberType = MemberType.Non
        jwt = ""
        isPointMissionRead = false
        notificationSystemTime = ""
        updateCouponCar(null)
        // With userInfo null, writePrefs deletes almost every entry, including JWT, MOBILE and the
        // key, so the listeners below receive false.
        writePrefs()
        onLoginUpdateList.map {
            it.invoke(isLogin)
        }
    }

    /**
     * Batches all changes in one editor and applies them together at the end.
     */
    private fun writePrefs() {
        val editor = loginInfoPrefs.edit()
        val userInfo = this.userInfo
        editor.putString(PrefsKey.JWT, jwt)
        if (userInfo != null) {
            editor.putString(PrefsKey.LEVEL, encryptString(userInfo.level))
            editor.putString(PrefsKey.LEVEL_NAME, encryptString(userInfo.levelName))
            editor.putString(PrefsKey.MOBILE, encryptString(userInfo.mobile))
            editor.putString(PrefsKey.UPDATED_AT, encryptString(userInfo.updatedAt))
            // Name, identity, gender, birthday, email and address are written only when name is
            // non-null; otherwise any values already stored under those keys stay untouched.
            userInfo.name?.let {
                editor.putString(PrefsKey.NAME, encryptString(it))
                editor.putString(PrefsKey.IDENTITY_NO, encryptString(userInfo.identityNo))
                editor.putString(PrefsKey.GENDER, encryptString(userInfo.gender))
                editor.putString(PrefsKey.BIRTHDAY, encryptString(userInfo.birthday))
                editor.putString(PrefsKey.EMAIL, encryptString(userInfo.email))
                editor.putString(PrefsKey.ZIP_CODE, encryptString(userInfo.address.zipCode))
                editor.putString(PrefsKey.CITY, encryptString(userInfo.address.city))
                editor.putString(PrefsKey.DISTRICT, encryptString(userInfo.address.district))
                editor.putString(PrefsKey.ADDRESS, encryptString(userInfo.address.address))
                userInfo.referralCode?.let { code ->
                    editor.putString(PrefsKey.REFERRAL_CODE, encryptString(code))
                }
            }

            // The counters are stored as plain ints and read back through getPrefsInt.
            editor.putInt(PrefsKey.TOTAL_BONUS, userInfo.totalBonus)
            editor.putInt(PrefsKey.GIFT_CERTIFICATE_COUNT, userInfo.giftCertificateCount)
        } else {
            // Iterates a snapshot of the current entries and removes every key except the
            // screenshot, teaching-page and order-page flags; the removals take effect at apply().
            loginInfoPrefs.all.forEach {
                if (it.key != PrefsKey.IS_SCREENSHOT &&
                    it.key != PrefsKey.TEACHING_PAGE_SHOW &&
                    it.key != PrefsKey.ORDER_PAGE_SHOW
                ) {
                    editor.remove(it.key)
                }
            }
        }
        editor.apply()
    }

    private fun readPrefs() {
        jwt = loginInfoPrefs.getString(PrefsKey.JWT, "") ?: ""
        // A profile is rebuilt only when a JWT is stored; otherwise userInfo stays null and
        // memberType keeps its current value.
        if (jwt.isNotEmpty()) {
            userInfo = UserInfo(
                level = getPrefsString(PrefsKey.LEVEL),
                levelName = getPrefsString(PrefsKey.LEVEL_NAME),
                mobile = getPrefsString(PrefsKey.MOBILE),
                name = getPrefsString(PrefsKey.NAME),
                identityNo = getPrefsString(PrefsKey.IDENTITY_NO),
                gender = getPrefsString(PrefsKey.GENDER),
                birthday = getPrefsString(PrefsKey.BIRTHDAY),
                email = getPrefsString(PrefsKey.EMAIL),
                address = UserInfo.Address(
                    zipCode = getPrefsString(PrefsKey.ZIP_CODE),
                    city = getPrefsString(PrefsKey.CITY),
                    district = getPrefsString(PrefsKey.DISTRICT),
                    address = getPrefsString(PrefsKey.ADDRESS)
                ),
                referralCode = getPrefsString(PrefsKey.REFERRAL_CODE),
                updatedAt = getPrefsString(PrefsKey.UPDATED_AT),
                totalBonus = getPrefsInt(PrefsKey.TOTAL_BONUS),
                giftCertificateCount = getPrefsInt(PrefsKey.GIFT_CERTIFICATE_COUNT)
            )
            // The mission flag is loaded only for a session; the flags below are loaded in every
            // case.
            isPointMissionRead = getPrefsBoolean(PrefsKey.POINT_MISSION_READ)
        }
        notificationSystemTime = getPrefsString(PrefsKey.NOTIFICATION_SYS_TIME)
        isTeachingPageShow = getPrefsBoolean(PrefsKey.TEACHING_PAGE_SHOW)
        isOrderPageShow = getPrefsBoolean(PrefsKey.ORDER_PAGE_SHOW)
        isShowUpgradeDialog = getPrefsBoolean(PrefsKey.UPGRADE_DIALOG_SHOW)

        // Coupon Car
        val couponCarString = getPrefsString(PrefsKey.COUPON_CAR)
        // "" covers a missing entry as well as one that could not be decrypted, and both give an
        // empty map.
        couponCar = if (couponCarString != "") {
            val token = object : TypeToken<MutableMap<String, CouponInfo>>() {}.type
            Gson().fromJson<MutableMap<String, CouponInfo>>(
                couponCarString,
                token
            )
        } else {
            hashMapOf()
        }
    }

    /**
     * Returns "" for a missing entry, an empty entry or one that fails to decrypt. Use it only for
     * values written through encryptString; plain entries such as JWT come back as "".
     */
    fun getPrefsString(key: String): String {
        val value = loginInfoPrefs.getString(key, "")
        return if (value.isNullOrEmpty()) {
            ""
        } else {
            decryptString(value) ?: ""
        }
    }

    /**
     * Ints are not encrypted; 0 is returned when the key is absent.
     */
    fun getPrefsInt(key: String): Int {
        return loginInfoPrefs.getInt(key, 0)
    }

    fun putPrefsInt(key: String, value: Int) {
        val editor = loginInfoPrefs.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    /**
     * If encryption fails, for example before any key exists, null is put, which SharedPreferences
     * treats as removing the key.
     */
    fun putPrefsString(key: String, value: String) {
        val editor = loginInfoPrefs.edit()
        editor.putString(key, encryptString(value))
        editor.apply()
    }

    fun getPrefsBoolean(key: String, defaultValue: Boolean = false): Boolean =
        loginInfoPrefs.getBoolean(key, defaultValue)

    fun putPrefsBoolean(key: String, value: Boolean = false) {
        val editor = loginInfoPrefs.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    /**
     * level is compared with UserInfo.level as a string; Non, with "-1", is the fallback for
     * unmatched levels and the state after sign-out.
     */
    enum class MemberType(val level: String, val levelName: String) {
        Non("-1", ""),
        Temporary("10", "臨時會員"),
        Simple("20", "饗樂會員")
    }

    /**
     * These values are the names of the entries in "login_info", so changing a constant leaves
     * data saved under the old name unread.
     */
    object PrefsKey {
        const val JWT = "jwt"
        const val AES_KEY = "aes_key"
        const val IS_SCREENSHOT = "is_screenshot"
        const val TEACHING_PAGE_SHOW = "teaching_page_show"
        const val ORDER_PAGE_SHOW = "order_page_show"
        const val UPGRADE_DIALOG_SHOW = "upgrage_dialog_show"

        const val LEVEL = "level"
        const val LEVEL_NAME = "level_name"
        const val MOBILE = "mobile"
        const val NAME = "name"
        const val IDENTITY_NO = "identity_no"
        const val GENDER = "gender"
        const val BIRTHDAY = "birthday"
        const val EMAIL = "email"
        const val ZIP_CODE = "zip_code"
        const val CITY = "city"
        const val DISTRICT = "district"
        const val ADDRESS = "address"
        const val REFERRAL_CODE = "referral_code"
        const val POINT_MISSION_READ = "point_mission_read"
        const val UPDATED_AT = "updated_at"
        const val TOTAL_BONUS = "total_bonus"
        const val GIFT_CERTIFICATE_COUNT = "gift_certificate_count"
        const val COUPON_CAR = "coupon_car"
        const val NOTIFICATION_SYS_TIME = "notification_system_time"
        const val PHONE_VEHICLE = "phone_vehicle"
        const val REVIEW_COUNT = "review_count"
        const val ORDER_COUNT = "order_count"
        const val REVIEW_DEADLINE = "review_deadline"
        const val LAST_VERSION_CODE = "last_version_code"
    }
}
