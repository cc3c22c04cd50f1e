@echo off
rem Shows a tray balloon. Arguments: text, icon (Info, Warning or Error), title.
set "BT=%~1"
set "BI=%~2"
set "BH=%~3"
powershell -NoProfile -Command "Add-Type -AssemblyName System.Windows.Forms; $n = New-Object System.Windows.Forms.NotifyIcon; $n.Icon = [System.Drawing.SystemIcons]::Information; $n.Visible = $true; $n.ShowBalloonTip(5000, $env:BH, $env:BT, $env:BI); Start-Sleep 6; $n.Dispose()"
