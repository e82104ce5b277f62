package com.lanrivio.memberapp.features.creditcard
