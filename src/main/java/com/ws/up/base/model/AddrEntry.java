package com.ws.up.base.model;

/**
 * 地址表中的一项，随 CommNetworkDetectors.AddrListener 的 onEntryAdded/onEntryRemoved 报告；
 * 接收者只按引用传递它
 */
public class AddrEntry
{
}
