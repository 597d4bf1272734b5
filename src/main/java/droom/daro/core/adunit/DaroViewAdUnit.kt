package droom.daro.core.adunit

// 특징) viewcontroller - ui 의 존재한다
sealed interface DaroViewAdUnit : DaroDefaultAdUnit
