/*
 * Names the two triggers that checkToShowInAPPReview tells apart.
 */
package com.lanrivio.memberapp.util

enum class ReviewStatus {
    訂單完成後評分, 版更後評分
}
