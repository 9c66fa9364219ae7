/*
 * Lists the courier companies the app knows, and each constant carries a display label. toString
 * returns that label for display, while key returns the constant's own identifier.
 */
package com.sollavo.crazyad.model;

public enum ExpressCompany {
    xiaoming("小明快递"), ems("EMS快递"), shentong("申通快递"), yuantong("圆通快递"), zhongtong("中通快递"), huitong("汇通快递"), tiantian("天天快递"), yunda("韵达快递"), shunfeng("顺丰快递"), zhaijisong("宅急送快递"), cces("CCES快递"), pingyou("中国邮政平邮"), xingchen("星晨急便"), sure("速尔快递"), kuaijie("快捷快递"), zhongtie("中铁快运"), aae("AAE快递"), anjie("安捷快递"), anxinda("安信达快递"), chengguang("程光快递"), datian("大田物流"), debang("德邦物流"), dhl("DHL快递"), dpex("DPEX快递"), dsu("D速快递"), fedex("国际Fedex"), fedexcn("Fedex国内"), feihang("原飞航物流"), fengda("丰达快递"), fkd("飞康达快递"), fkdex("飞快达快递"), huayu("天地华宇物流"), jiaji("佳吉快运"), jiayi("佳怡物流"), jiayunmei("加运美快递"), jinyue("晋越快递"), lianhaotong("联昊通物流|快递"), longbang("龙邦快递"), minhang("民航快递"), nengda("港中能达"), ocs("OCS快递"), quanchen("全晨快递"), quanfeng("全峰快递"), quanritong("全日通快递"), quanyi("全一快递"), rufeng("如风达快递"), shengfeng("盛丰物流"), shenghui("盛辉物流"), tnt("TNT快递"), ups("UPS"), wanjia("万家物流"), xinbang("新邦物流"), xinfeihong("鑫飞鸿速递"), xinfeng("信丰快递"), yafeng("亚风快递"), yibang("一邦快递"), yousu("优速快递"), yuancheng("远成物流"), yuanzhi("元智捷诚"), yuefeng("越丰快递"), yuntong("运通中港快递"), ywfex("源伟丰"), zhongyou("中邮物流");

    public String name;

    ExpressCompany(String name) {
        this.name = name;
    }

    /**
     * Calls Enum.toString, which this enum overrides, so the identifier comes from the superclass.
     * For example, shunfeng.key() yields "shunfeng" while shunfeng.toString() yields its label.
     */
    public String key() {
        return super.toString();
    }

    /**
     * Makes adapters and string concatenation show the label rather than the identifier.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
