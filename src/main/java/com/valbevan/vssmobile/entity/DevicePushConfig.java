package com.valbevan.vssmobile.entity;

// Push setting of one kind of event, as the device library hands it over
public class DevicePushConfig
{
}
