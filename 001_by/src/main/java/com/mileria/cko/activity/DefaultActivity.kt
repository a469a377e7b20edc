package com.mileria.cko.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * Основная активность приложения
 */
class DefaultActivity : AppCompatActivity() {

}
