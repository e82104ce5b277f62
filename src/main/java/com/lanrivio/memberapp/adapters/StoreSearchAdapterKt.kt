package com.lanrivio.memberapp.adapters
