package com.lanrivio.memberapp.data
