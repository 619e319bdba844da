package com.elrilia.mobile

import androidx.compose.runtime.DisposableEffect
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.elrilia.mobile.network.ControlViewModel
import com.elrilia.mobile.storage.PreferencesManager
import com.elrilia.mobile.ui.screens.DeviceControlScreen
import com.elrilia.mobile.ui.screens.DeviceListScreen
import com.elrilia.mobile.ui.screens.DeviceSettingsScreen

/**
 * 应用主导航图
 * 管理设备列表、设备控制、设备设置三个页面的路由和跳转逻辑
 *
 * @param preferencesManager 共享偏好管理器
 * @param viewModel 控制视图模型
 * @param navController 导航控制器
 */
fun NavGraphBuilder.mainNavGraph(
    preferencesManager: PreferencesManager,
    viewModel: ControlViewModel,
    navController: NavHostController
) {
    composable(Screen.DeviceList.route) {
        // 设备列表页面
        DeviceListScreen(
            { ip, port, cookie, savedPin ->
                // 连接所选设备并进入控制页面
                viewModel.connect(ip, port, cookie, savedPin)
                navController.navigate(Screen.DeviceControl.route)
            },
            { },
            preferencesManager
        )
    }

    composable(Screen.DeviceControl.route) {
        // 页面进入时加载配置
        DisposableEffect(Unit) {
            // This effect runs each time the destination enters composition, including on return
            // from settings, so the config is reloaded then.
            viewModel.loadConfig()
            // DisposableEffect requires onDispose. Disconnecting stays in the back callback so
            // that opening settings keeps the connection.
            onDispose {
                // 离开页面时無需操作
            }
        }

        // 设备控制页面
        DeviceControlScreen(
            viewModel = viewModel,
            onNavigateBack = {
                // 返回导航后，断开 ViewModel 中的连接
                navController.popBackStack()
                viewModel.disconnect()
            },
            onNavigateSettings = { navController.navigate(Screen.DeviceSettings.route) },
            onNavigateHome = { 
                // 回到列表页，避免重复堆栈
                navController.navigate(Screen.DeviceList.route) {
                    // Pops back to the list that opened this board and reuses it, so the stack
                    // holds one list and back from it leaves the local client. Disconnect is not
                    // called on this path.
                    popUpTo(Screen.DeviceList.route)
                    launchSingleTop = true
                }
            }
        )
    }

    composable(Screen.DeviceSettings.route) {
        // 设备设置页面
        DeviceSettingsScreen(
            viewModel = viewModel,
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
