/*
 * Splits an operation frame into an opcode, an optional operation id and parameter bytes, and
 * builds a typed model from the parameters on request; parsing runs in the constructor, so a bad
 * frame fails there.
 */
package cn.rallatra.helper.common.data

import cn.rallatra.helper.common.NetworkSetting
import cn.rallatra.helper.common.enums.OpCode
import cn.rallatra.helper.util.GsonUtil
import cn.rallatra.helper.util.HexUtil

class Operate(data: ByteArray?){

	// 操作码
	var opCode:Int? = null
	// 操作id
	var opid:Int?= null
	// 参数模型
	var param:ByteArray? = null
	var data:ByteArray? = null
	init {
		parse(data)
	}

	fun parse(data: ByteArray?){
		// Null or empty frames throw, because the opcode byte is required.
		if(data == null || data.size < 1){
			throw Exception("Operate not valid")
		}
		opCode = HexUtil.byte2Int(data[0])
		when(opCode){
			// 以下操作码没有操作id，参数从第二个字节开始
			OpCode.OPC_SEN_STS.code
			,OpCode.OPC_SCAN_DEV_SET.code,OpCode.OPC_ALC_UCA_SET.code,OpCode.OPC_QUIT_SCAN_SET.code,OpCode.OPC_BEACON.code
					,OpCode.OPC_HEART_BEAT_STS.code,OpCode.OPC_GROUPING_SET.code,OpCode.OPC_ADD_NBR_SET.code,OpCode.OPC_DEL_NBR_SET.code
					,OpCode.OPC_RESTART_SET.code,OpCode.OPC_RESTORE_SET.code
					,OpCode.OPC_DEV_INFO_GET.code,OpCode.OPC_DEV_INFO_STS.code,OpCode.OPC_USE_INFO_GET.code,OpCode.OPC_USE_INFO_STS.code->{
				if(data.size > 1){
					param = data.copyOfRange(1,data.size)
				}
			}
			else->{
				// Here byte 1 is the id: a 3-byte frame gives opid and a 1-byte param, while a
				// 2-byte frame leaves param null.
				if(data.size > 1){
					opid = HexUtil.byte2Int(data[1])
				}
				if(data.size > 2){
					param = data.copyOfRange(2,data.size)
				}
			}
		}
	}

	fun<T> getData(clazz:Class<T>):T?{
		// Tests whether clazz is a supertype of each model in turn, so the first match wins; an
		// unmatched class returns null.
		var data:Any? = null
		if(clazz.isAssignableFrom(PanelSetting::class.java)){
			data = PanelSetting(this.param)
		}else if(clazz.isAssignableFrom(AlsSetting::class.java)){
			data = AlsSetting(this.param)
		}else if(clazz.isAssignableFrom(NetworkSetting::class.java)){
			data = NetworkSetting(this.param)
		}else if(clazz.isAssignableFrom(Beacon::class.java)){
			data = Beacon(this.param)
		}else if(clazz.isAssignableFrom(DevInfo::class.java)){
			data = DevInfo(this.param)
		}else if(clazz.isAssignableFrom(BrightnessAndColorTemp::class.java)){
			data = BrightnessAndColorTemp(this.param)
		}else if(clazz.isAssignableFrom(Int::class.java)){
			// Throws if param is null or empty.
			data = HexUtil.byte2Int(param!![0])
		}
		return data as T?
	}

	override fun toString(): String {
		return GsonUtil.toJson(this)
	}


}
