// Stand-in for the Kingdee Cosmic platform: a designer element-creation listener (exchange-rate groups); no creation events reach it here.
package kd.bos.designer;

public class ExchangeRateGroupCreateUIElemntListener {
}
